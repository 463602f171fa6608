// Stand-in for androidx.customview's ViewDragHelper: its drag state, edge size and slide of a captured view.
package androidx.customview.widget

import android.view.View

/**
 * o: the edge size in px.
 */
class g_2(val o: Int) {
    /** 0 idle, 1 dragging, 2 settling. */
    var dragState: Int = 0
        private set

    /** Sets the drag state. */
    fun p(state: Int) {
        dragState = state
    }

    /**
     * Moves child so its left/top are at left/top (at once; the library animates it) and gives
     * whether it moved.
     */
    fun s(child: View, left: Int, top: Int): Boolean {
        val dx = left - child.left
        val dy = top - child.top
        child.offsetLeftAndRight(dx)
        child.offsetTopAndBottom(dy)
        return dx != 0 || dy != 0
    }
}
