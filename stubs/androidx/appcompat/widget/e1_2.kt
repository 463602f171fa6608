// Stand-in for appcompat's SearchView close listener: a() handles the close, true when consumed.
package androidx.appcompat.widget

fun interface e1_2 {
    fun a(): Boolean
}
