// Stand-in for React Native's UIBlock: a block run on the native view hierarchy.
package com.facebook.react.uimanager

fun interface UIBlock {
    fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager)
}
