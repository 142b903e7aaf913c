// Stand-in for React Native's WritableNativeMap and WritableNativeArray: the real ones keep their
// values in native memory through JNI libraries built for Android devices, which no desktop JVM
// loads. These are working maps and arrays kept in a LinkedHashMap and an ArrayList; numbers are
// kept as put and read back as Double, as JS sees them.
package com.facebook.react.bridge

private fun typeOf(value: Any?) = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
}

class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun keySetIterator() = object : ReadableMapKeySetIterator {
        private val keys = values.keys.iterator()
        override fun hasNextKey() = keys.hasNext()
        override fun nextKey() = keys.next()
    }
    override fun getType(name: String) = typeOf(values[name])
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getString(name: String) = values[name] as String?
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun getArray(name: String) = values[name] as ReadableArray?

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }

    override fun toString() = values.toString()
}

class WritableNativeArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun getType(index: Int) = typeOf(values[index])
    override fun getBoolean(index: Int) = values[index] as Boolean
    override fun getDouble(index: Int) = (values[index] as Number).toDouble()
    override fun getString(index: Int) = values[index] as String?
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun getArray(index: Int) = values[index] as ReadableArray?

    override fun pushString(value: String?) { values.add(value) }
    override fun pushBoolean(value: Boolean) { values.add(value) }
    override fun pushDouble(value: Double) { values.add(value) }
    override fun pushInt(value: Int) { values.add(value) }
    override fun pushMap(map: ReadableMap?) { values.add(map) }
    override fun pushArray(array: ReadableArray?) { values.add(array) }

    override fun toString() = values.toString()
}
