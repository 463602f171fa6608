// Stand-in for androidx.drawerlayout's DrawerLayout: content plus drawers at the left and right edges, and the drag callback of an edge.
package androidx.drawerlayout.widget

import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.customview.widget.ViewDragHelper

class DrawerLayout(context: Context) : ViewGroup(context) {
    /** Lock mode by gravity (Gravity.LEFT, Gravity.RIGHT); LOCK_MODE_UNLOCKED if not set. */
    val lockModes: MutableMap<Int, Int> = HashMap()

    /**
     * gravity: Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for content. isPeeking: the drawer is peeking.
     */
    class LayoutParams(width: Int, height: Int, val gravity: Int) : ViewGroup.LayoutParams(width, height) {
        var isPeeking: Boolean = false
    }

    /**
     * The drag callback of one edge: absGravity is the edge's absolute gravity (Gravity.LEFT or
     * Gravity.RIGHT), dragger its drag helper, drawerLayout the layout.
     */
    class ViewDragCallback(val absGravity: Int, val dragger: ViewDragHelper, val drawerLayout: DrawerLayout)

    fun findDrawerWithGravity(gravity: Int): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Compares gravity exactly, so START or END is not resolved to LEFT or RIGHT as the
            // library does.
            if ((child.layoutParams as LayoutParams).gravity == gravity) {
                return child
            }
        }
        return null
    }

    fun getDrawerLockMode(drawer: View): Int = lockModes[(drawer.layoutParams as LayoutParams).gravity] ?: LOCK_MODE_UNLOCKED

    /** Moves the drawer off screen (at once; the library animates it). */
    fun closeDrawer(drawer: View) {
        val lp = drawer.layoutParams as LayoutParams
        val closedLeft = if (lp.gravity == Gravity.LEFT) -drawer.width else width
        drawer.offsetLeftAndRight(closedLeft - drawer.left)
        lp.isPeeking = false
        invalidate()
    }

    /** Sends ACTION_CANCEL to every child, ending the touches they are tracking. */
    fun cancelChildViewTouch() {
        // Sends the cancel on every call, where the library skips it while the children's touches
        // are already canceled.
        val now = SystemClock.uptimeMillis()
        val cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        for (i in 0 until childCount) {
            getChildAt(i).dispatchTouchEvent(cancelEvent)
        }
        cancelEvent.recycle()
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the sizes whatever the spec mode, where the library throws unless both modes are
        // EXACTLY outside edit mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    /** Content fills the layout; drawers start closed, just off their edge. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childLeft = when ((child.layoutParams as LayoutParams).gravity) {
                Gravity.LEFT -> -child.measuredWidth
                Gravity.RIGHT -> r - l
                else -> 0
            }
            child.layout(childLeft, 0, childLeft + child.measuredWidth, child.measuredHeight)
        }
    }

    companion object {
        const val LOCK_MODE_UNLOCKED: Int = 0
        const val LOCK_MODE_LOCKED_CLOSED: Int = 1
    }
}
