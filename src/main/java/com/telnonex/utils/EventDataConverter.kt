/*
 * Copies a string-keyed map into a caller-supplied EventData sink, one typed put call per entry in
 * the map's iteration order, picking the call from each value's runtime type. Narrow integers are
 * widened to Int, UUIDs become strings, and nested maps and arrays of maps are handed to the sink
 * whole rather than converted here. A JSONException from the sink stops the loop and propagates to
 * the caller.
 */
package com.telnonex.utils

import java.util.UUID

class EventDataConverter {

    companion object {
        @Throws(org.json.JSONException::class)
        fun parseEventData(eventData: Map<String, Any?>, output: EventData) {
            for ((key, value) in eventData) {
                // The first matching branch wins and there is no else, so null, Float, Char or
                // List values get no put call; unsigned values keep their bits, so a UInt of
                // 4294967295 arrives as -1.
                when (value) {
                    is Boolean -> output.putBoolean(key, value)
                    is Byte -> output.putInt(key, value.toInt())
                    is UByte -> output.putInt(key, value.toInt())
                    is Short -> output.putInt(key, value.toInt())
                    is UShort -> output.putInt(key, value.toInt())
                    is Int -> output.putInt(key, value)
                    is UInt -> output.putInt(key, value.toInt())
                    is Long -> output.putLong(key, value)
                    is ULong -> output.putLong(key, value.toLong())
                    is Double -> output.putDouble(key, value)
                    is String -> output.putString(key, value)
                    is UUID -> output.putString(key, value.toString())
                    is Map<*, *> -> output.putMap(key, value as? Map<String, Any?> ?: throw Exception("Unexpected type when parsing maps for React responses"))
                    is Array<*> -> output.putArray(key, value as? Array<Map<String, Any?>> ?: throw Exception("Unexpected type when parsing arrays for React responses"))
                }
            }
        }
    }

    interface EventData {
        @Throws(org.json.JSONException::class)
        fun putBoolean(key: String, value: Boolean)

        @Throws(org.json.JSONException::class)
        fun putInt(key: String, value: Int)

        @Throws(org.json.JSONException::class)
        fun putLong(key: String, value: Long)

        @Throws(org.json.JSONException::class)
        fun putDouble(key: String, value: Double)

        @Throws(org.json.JSONException::class)
        fun putString(key: String, value: String)

        @Throws(org.json.JSONException::class)
        fun putMap(key: String, value: Map<String, Any?>)

        @Throws(org.json.JSONException::class)
        fun putArray(key: String, value: Array<Map<String, Any?>>)
    }

}
