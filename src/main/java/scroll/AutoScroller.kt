/*
 * Holds the state of an automatic list scroll. A ramp animator turns time into a speed factor,
 * flags mark running, reset and cancel, and shouldAnimate checks that the list can still move. The
 * factor rises to 0.5 while scrolling. Once stopTime is set, it climbs from stopValue to 1 over
 * rampDownDuration.
 */
package scroll

import android.view.View
import android.widget.ListView

/**
 * Scrolls a list by itself, one frame at a time (TaskRunner kind 1), at a speed that ramps up and,
 * after a stop, down.
 */
class AutoScroller(val listView: ListView) {
    /**
     * The same ListView, typed as View.
     */
    val targetView: View = listView

    val animator: RampAnimator = RampAnimator()

    var isRunning: Boolean = false
    var needsReset: Boolean = false
    var needsCancel: Boolean = false

    /**
     * True while the list can still scroll in the direction of the target velocity.
     */
    fun shouldAnimate(): Boolean {
        val velocity = animator.targetVelocity
        // canScrollList(1) asks whether the list can move down and -1 whether it can move up. A
        // velocity of -0.5 at the top of the list gives false, and a velocity of 0 gives false
        // anywhere.
        return velocity != 0f && listView.canScrollList(if (velocity > 0f) 1 else -1)
    }
}

/**
 * The ramp of an auto-scroll: its value goes from 0 to 0.5 over rampUpDuration after startTime, and
 * once stopTime is set, from stopValue to 1 over rampDownDuration. Times are in ms.
 */
class RampAnimator {
    var startTime: Long = 0L
    /**
     * -1 means no stop yet, so valueAt stays on the ramp-up branch.
     */
    var stopTime: Long = -1L
    var lastTime: Long = 0L
    /**
     * The value at which the ramp-down starts; from there the value rises to 1.
     */
    var stopValue: Float = 0f
    var rampUpDuration: Int = 500
    var rampDownDuration: Int = 500

    /**
     * Scroll speed at full ramp, in pixels per ms; negative scrolls up.
     */
    var targetVelocity: Float = 0f

    fun valueAt(time: Long): Float {
        // With no stop, or before it, the ramp-up applies. For example, startTime 0,
        // rampUpDuration 500 and time 250 give 0.5 * 0.5 = 0.25, and from 500 on the value stays
        // 0.5.
        if (stopTime < 0L || time < stopTime) {
            return 0.5f * fraction(time - startTime, rampUpDuration)
        }
        // stopValue 0.5, stopTime 1000, rampDownDuration 500 and time 1250 give 0.5 + 0.5 * 0.5 =
        // 0.75, and from 1500 on the value stays 1.
        return stopValue + (1f - stopValue) * fraction(time - stopTime, rampDownDuration)
    }

    /**
     * A zero or negative duration jumps straight to 1. Time before the start clamps to 0, and time
     * past the duration clamps to 1.
     */
    private fun fraction(elapsed: Long, duration: Int): Float =
        if (duration <= 0) 1f else (elapsed.toFloat() / duration).coerceIn(0f, 1f)
}
