// Stand-in for React Native's WritableMap: a ReadableMap that native code fills.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putNull(key: String)

    fun putBoolean(key: String, value: Boolean)

    fun putDouble(key: String, value: Double)

    fun putString(key: String, value: String?)

    fun putMap(key: String, value: ReadableMap?)

    fun putArray(key: String, value: WritableArray?)
}
