// Stand-in for the screens library's SearchBarView: on close it sends its close event and lets the view close.
package com.swmansion.rnscreens

class SearchBarView(private val onCloseEvent: () -> Unit) {
    companion object {
        fun handleClose(view: SearchBarView): Boolean {
            view.onCloseEvent()
            return false
        }
    }
}
