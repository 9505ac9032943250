/*
 * Acts as the sink that EventDataConverter.parseEventData fills from a plain Kotlin map, producing
 * a WritableNativeMap for the bridge. A nested map or each element of an array of maps gets its
 * own fresh ReactEventData, and that object's finished reactMap is attached under the key.
 */
package com.telnonex.react

import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.telnonex.utils.EventDataConverter

class ReactEventData : EventDataConverter.EventData {
    val reactMap = WritableNativeMap()

    override fun putInt(key: String, value: Int) {
        reactMap.putInt(key, value)
    }

    /**
     * Bridge maps have no long slot, so the value is sent as a double, and longs beyond 2^53 in
     * magnitude lose their low digits.
     */
    override fun putLong(key: String, value: Long) {
        reactMap.putDouble(key, value.toDouble())
    }

    override fun putString(key: String, value: String) {
        reactMap.putString(key, value)
    }

    override fun putDouble(key: String, value: Double) {
        reactMap.putDouble(key, value)
    }

    override fun putBoolean(key: String, value: Boolean) {
        reactMap.putBoolean(key, value)
    }

    override fun putMap(key: String, value: Map<String, Any?>) {
        val reactEventData = ReactEventData()
        EventDataConverter.parseEventData(
            value,
            reactEventData,
        )
        reactMap.putMap(key, reactEventData.reactMap)
    }

    override fun putArray(key: String, value: Array<Map<String, Any?>>) {
        val reactArray = WritableNativeArray()
        value.forEach { element ->
            val reactElementEventData = ReactEventData()
            EventDataConverter.parseEventData(
                element,
                reactElementEventData,
            )
            reactArray.pushMap(reactElementEventData.reactMap)
        }
        reactMap.putArray(key, reactArray)
    }
}
