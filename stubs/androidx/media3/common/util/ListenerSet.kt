// Stand-in for androidx.media3's util.ListenerSet: only its two event interfaces.
package androidx.media3.common.util

import androidx.media3.common.FlagSet

class ListenerSet {
    fun interface Event<T> {
        fun invoke(listener: T)
    }

    fun interface IterationFinishedEvent<T> {
        fun invoke(listener: T, eventFlags: FlagSet)
    }
}
