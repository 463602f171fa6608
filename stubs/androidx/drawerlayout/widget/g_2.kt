// Stand-in for androidx.drawerlayout's drag callback of one edge: its gravity, drag helper and layout.
package androidx.drawerlayout.widget

/**
 * a: the absolute gravity of its edge (3 left, 5 right); b: the edge's drag helper; d: the layout.
 */
class g_2(val a: Int, val b: androidx.customview.widget.g_2, val d: DrawerLayout)
