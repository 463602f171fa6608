// Stand-in for React Native's ReadableMapKeySetIterator: walks a ReadableMap's keys.
package com.facebook.react.bridge

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean

    fun nextKey(): String
}
