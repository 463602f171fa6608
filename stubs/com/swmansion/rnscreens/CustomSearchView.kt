// Stand-in for the screens library's CustomSearchView: its close handling passes to the user's close listener.
package com.swmansion.rnscreens

import androidx.appcompat.widget.SearchView

class CustomSearchView {
    var closeListener: SearchView.OnCloseListener? = null

    companion object {
        fun handleClose(view: CustomSearchView): Boolean = view.closeListener?.onClose() ?: false
    }
}
