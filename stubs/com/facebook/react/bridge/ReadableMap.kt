// Stand-in for React Native's ReadableMap: a map of JSON-like values read by key.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun isNull(name: String): Boolean

    fun getInt(name: String): Int

    fun getDouble(name: String): Double

    fun getString(name: String): String?

    fun getBoolean(name: String): Boolean

    fun keySetIterator(): ReadableMapKeySetIterator

    /** The values as plain Java ones: maps and lists for nested maps and arrays. */
    fun toHashMap(): HashMap<String, Any?>
}
