// Stand-in for androidx.customview's ViewDragHelper: its drag state, edge size and slide of a captured view.
package androidx.customview.widget

import android.view.View

/**
 * edgeSize: the edge size in px.
 */
class ViewDragHelper(val edgeSize: Int) {
    /** STATE_IDLE, STATE_DRAGGING or STATE_SETTLING. */
    var viewDragState: Int = STATE_IDLE
        private set

    /** Sets the drag state. */
    fun setDragState(state: Int) {
        // Only stores the state, where the library's setDragState also tells its callback when the
        // state changes.
        viewDragState = state
    }

    /**
     * Moves child so its left/top are at left/top (at once; the library animates it) and gives
     * whether it moved.
     */
    fun smoothSlideViewTo(child: View, left: Int, top: Int): Boolean {
        val dx = left - child.left
        val dy = top - child.top
        child.offsetLeftAndRight(dx)
        child.offsetTopAndBottom(dy)
        return dx != 0 || dy != 0
    }

    companion object {
        const val STATE_IDLE: Int = 0
        const val STATE_DRAGGING: Int = 1
        const val STATE_SETTLING: Int = 2
    }
}
