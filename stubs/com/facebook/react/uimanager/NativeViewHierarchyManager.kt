// Stand-in for React Native's NativeViewHierarchyManager: finds the native view of a react tag.
package com.facebook.react.uimanager

import android.view.View

class NativeViewHierarchyManager(private val views: Map<Int, View>) {
    /**
     * Throws IllegalArgumentException where the library throws IllegalViewOperationException.
     */
    fun resolveView(tag: Int): View = views[tag] ?: throw IllegalArgumentException("Trying to resolve view with tag $tag which doesn't exist")
}
