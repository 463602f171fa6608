// Stand-in for androidx.drawerlayout's DrawerLayout: content plus drawers at the left (3) and right (5) edges.
package androidx.drawerlayout.widget

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

class DrawerLayout(context: Context) : ViewGroup(context) {
    /** Lock mode by gravity (3, 5); 0 = unlocked. */
    val lockModes: MutableMap<Int, Int> = HashMap()

    /**
     * gravity: 3 (left) or 5 (right) for a drawer, 0 for content. c: the drawer is peeking.
     */
    class LayoutParams(width: Int, height: Int, val gravity: Int) : ViewGroup.LayoutParams(width, height) {
        var c: Boolean = false
    }

    fun findDrawerWithGravity(gravity: Int): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if ((child.layoutParams as LayoutParams).gravity == gravity) {
                return child
            }
        }
        return null
    }

    fun getDrawerLockMode(drawer: View): Int = lockModes[(drawer.layoutParams as LayoutParams).gravity] ?: 0

    /** Moves the drawer off screen (at once; the library animates it). */
    fun closeDrawer(drawer: View) {
        val lp = drawer.layoutParams as LayoutParams
        val closedLeft = if (lp.gravity == 3) -drawer.width else width
        drawer.offsetLeftAndRight(closedLeft - drawer.left)
        lp.c = false
        invalidate()
    }

    /** Sends ACTION_CANCEL to every child, ending the touches they are tracking. */
    fun cancelChildViewTouch() {
        val now = SystemClock.uptimeMillis()
        val cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        for (i in 0 until childCount) {
            getChildAt(i).dispatchTouchEvent(cancelEvent)
        }
        cancelEvent.recycle()
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    /** Content fills the layout; drawers start closed, just off their edge. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childLeft = when ((child.layoutParams as LayoutParams).gravity) {
                3 -> -child.measuredWidth
                5 -> r - l
                else -> 0
            }
            child.layout(childLeft, 0, childLeft + child.measuredWidth, child.measuredHeight)
        }
    }
}
