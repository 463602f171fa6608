/*
 * Orders map entries by their String keys, ignoring case; any other element type fails the cast
 * with ClassCastException.
 */
package com.dravovo.myunvd.videoproxy

import java.util.Locale

class HashSessionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ka = (a as Map.Entry<String, *>).key
        val kb = (b as Map.Entry<String, *>).key
        return compareValues(ka.lowercase(Locale.US), kb.lowercase(Locale.US))
    }
}
