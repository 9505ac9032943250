/*
 * Implements the EventData sink by writing each typed value into one JSONObject. Nested maps and
 * arrays of maps recurse through EventDataConverter.parseEventData into a fresh JsonEventData,
 * whose finished json is then attached under the key.
 */
package com.telnonex.scd.telemetry

import com.telnonex.utils.EventDataConverter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonEventData : EventDataConverter.EventData {
    /**
     * Holds everything written so far; callers read it after conversion.
     */
    val json = JSONObject()

    @Throws(JSONException::class)
    override fun putInt(key: String, value: Int) {
        json.put(key, value)
    }

    @Throws(JSONException::class)
    override fun putLong(key: String, value: Long) {
        json.put(key, value)
    }

    @Throws(JSONException::class)
    override fun putString(key: String, value: String) {
        json.put(key, value)
    }

    @Throws(JSONException::class)
    override fun putDouble(key: String, value: Double) {
        // org.json's put rejects NaN and infinite doubles with JSONException.
        json.put(key, value)
    }

    @Throws(JSONException::class)
    override fun putBoolean(key: String, value: Boolean) {
        json.put(key, value)
    }

    @Throws(JSONException::class)
    override fun putMap(key: String, value: Map<String, Any?>) {
        // A child instance collects the nested map so it becomes a separate JSONObject rather than
        // keys merged into this one.
        val map = JsonEventData()
        EventDataConverter.parseEventData(value, map)
        json.put(key, map.json)
    }

    @Throws(JSONException::class)
    override fun putArray(key: String, value: Array<Map<String, Any?>>) {
        // Each element becomes its own JSONObject, kept in the array's order; an empty array
        // yields an empty JSONArray.
        val list = JSONArray()
        for (item in value) {
            val map = JsonEventData()
            EventDataConverter.parseEventData(item, map)
            list.put(map.json)
        }
        json.put(key, list)
    }
}
