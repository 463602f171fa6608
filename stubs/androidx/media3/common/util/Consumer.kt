// Stand-in for androidx.media3's util.Consumer.
package androidx.media3.common.util

fun interface Consumer<T> {
    fun accept(value: T)
}
