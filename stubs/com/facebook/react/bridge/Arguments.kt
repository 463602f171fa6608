// Stand-in for React Native's Arguments: makes empty writable maps and arrays, held in plain Java collections.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = MapOfValues()

    @JvmStatic
    fun createArray(): WritableArray = ArrayOfValues()

    /** Numbers are held as JavaScript holds them, as doubles. */
    private class MapOfValues : WritableMap {
        private val values = LinkedHashMap<String, Any?>()

        private fun value(name: String): Any? {
            // A missing key throws NoSuchElementException here, where the library's map throws
            // NoSuchKeyException.
            if (!values.containsKey(name)) throw NoSuchElementException("no key \"$name\" in the map")
            return values[name]
        }

        private fun number(name: String): Double =
            value(name) as? Double ?: throw ClassCastException("\"$name\" is not a number: ${values[name]}")

        override fun hasKey(name: String) = values.containsKey(name)

        override fun isNull(name: String) = values[name] == null

        override fun getInt(name: String) = number(name).toInt()

        override fun getDouble(name: String) = number(name)

        override fun getString(name: String) = value(name) as String?

        override fun getBoolean(name: String) =
            value(name) as? Boolean ?: throw ClassCastException("\"$name\" is not a boolean: ${values[name]}")

        override fun keySetIterator(): ReadableMapKeySetIterator {
            val keys = values.keys.toList().iterator()
            return object : ReadableMapKeySetIterator {
                override fun hasNextKey() = keys.hasNext()

                override fun nextKey() = keys.next()
            }
        }

        override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values.mapValues { plain(it.value) })

        override fun putNull(key: String) { values[key] = null }

        override fun putBoolean(key: String, value: Boolean) { values[key] = value }

        override fun putDouble(key: String, value: Double) { values[key] = value }

        override fun putString(key: String, value: String?) { values[key] = value }

        // Keeps a reference to the given map, where the library's native map takes over a
        // WritableNativeMap and rejects other kinds.
        override fun putMap(key: String, value: ReadableMap?) { values[key] = value }

        override fun putArray(key: String, value: WritableArray?) { values[key] = value }
    }

    private class ArrayOfValues : WritableArray {
        private val values = ArrayList<Any?>()

        override fun pushNull() { values.add(null) }

        override fun pushBoolean(value: Boolean) { values.add(value) }

        override fun pushDouble(value: Double) { values.add(value) }

        override fun pushString(value: String?) { values.add(value) }

        override fun pushMap(map: ReadableMap?) { values.add(map) }

        override fun pushArray(array: WritableArray?) { values.add(array) }

        override fun toArrayList() = ArrayList(values.map { plain(it) })
    }

    private fun plain(value: Any?): Any? = when (value) {
        is ReadableMap -> value.toHashMap()
        is WritableArray -> value.toArrayList()
        else -> value
    }
}
