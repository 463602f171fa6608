// Stand-in for appcompat's SearchView: only its close listener, whose onClose() handles the close, true when consumed.
package androidx.appcompat.widget

class SearchView {
    fun interface OnCloseListener {
        fun onClose(): Boolean
    }
}
