// Stand-in for the screens library's ScreensShadowNode: its UI block lays out the screen container of its tag again.
package com.swmansion.rnscreens

import com.facebook.react.uimanager.NativeViewHierarchyManager

class ScreensShadowNode(val reactTag: Int) {
    companion object {
        fun requestScreenLayout(node: ScreensShadowNode, manager: NativeViewHierarchyManager) {
            manager.resolveView(node.reactTag).requestLayout()
        }
    }
}
