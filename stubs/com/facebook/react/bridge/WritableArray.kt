// Stand-in for React Native's WritableArray: a list of JSON-like values that native code fills.
package com.facebook.react.bridge

interface WritableArray {
    fun pushNull()

    fun pushBoolean(value: Boolean)

    fun pushDouble(value: Double)

    fun pushString(value: String?)

    fun pushMap(map: ReadableMap?)

    fun pushArray(array: WritableArray?)

    /** The values as plain Java ones: maps and lists for nested maps and arrays. */
    fun toArrayList(): ArrayList<Any?>
}
