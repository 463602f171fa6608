/*
 * Creates the toolbar's menu on first request and keeps it, so every caller gets the same
 * instance.
 */
package toolbar

import android.content.Context
import android.view.Menu
import android.view.Window
import menu.DispatchingMenu

/**
 * Holds a toolbar's menu and the window callback that fills it.
 */
class ToolbarMenuHost(private val context: Context, val windowCallback: Window.Callback) {
    private var menu: Menu? = null

    /**
     * The first call builds a DispatchingMenu from the stored context, and later calls return that
     * one.
     */
    fun obtainMenu(): Menu = menu ?: DispatchingMenu(context).also { menu = it }
}
