// Stand-in for the screens library's CustomSearchView: its close handling passes to the user's close listener.
package com.swmansion.rnscreens

import androidx.appcompat.widget.e1_2

class CustomSearchView {
    var closeListener: e1_2? = null

    companion object {
        fun m(view: CustomSearchView): Boolean = view.closeListener?.a() ?: false
    }
}
