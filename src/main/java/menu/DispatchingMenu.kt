package menu

import android.content.Context
import com.android.internal.view.menu.MenuBuilder

/**
 * The platform's menu, whose item-change notifications can be held back while it is rebuilt
 * (stopDispatchingItemsChanged / startDispatchingItemsChanged).
 */
open class DispatchingMenu(context: Context) : MenuBuilder(context)
