/*
 * Contract for storing JSON records: append a list, read up to a given count, and delete a given
 * count, with the declared errors.
 */
package com.telnonex.scd.telemetry

import com.telnonex.scd.EngineException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface PersistentStorage {
    @Throws(EngineException::class, IOException::class, JSONException::class)
    fun readRecords(count: UInt): List<JSONObject>

    @Throws(EngineException::class, IOException::class)
    fun deleteRecords(count: UInt)

    @Throws(IOException::class)
    fun appendRecords(records: List<JSONObject>)
}
