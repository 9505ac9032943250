/*
 * Builds the JSON bodies of firmware-update telemetry events. getEventBody fills the shared
 * top-level fields. The start builder adds an event_data object holding the DFU flag and the
 * target version. The finish builder must get the object the start builder returned. It rewrites
 * that object in place into a finish event and reuses its event_link_id, so a start and finish
 * pair carry the same id.
 */
package com.telnonex.scd.telemetry

import com.telnonex.Logger
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

internal class AppEventHelper {
    enum class EventType(val id: String){
        FIRMWARE_UPDATE_START("firmware_update_start"),
        FIRMWARE_UPDATE_FINISH("firmware_update_finish")
    }

    companion object {
        /**
         * Status codes for the result argument of the finish builder; only SUCCESS moves the
         * top-level version to the new one.
         */
        val SUCCESS = 0u
        val FAILURE_UNKNOWN = 1u
        val FAILURE_BLUETOOTH_LOST = 2u

        /**
         * Timestamp is in whole seconds, and event_link_id is a new random UUID on each call.
         * UInt.toInt keeps the bit pattern, so 4294967295u is written as -1.
         */
        @Throws(JSONException::class)
        fun getEventBody(type: EventType, prodDevId: UInt, odmId: UInt, old_maj: UInt, old_min: UInt, old_rev: UInt) :JSONObject {
            val body = JSONObject()
            body.put("event_type", type.id)
            body.put("timestamp", System.currentTimeMillis()/1000)
            body.put("product_device_id", prodDevId.toInt())
            body.put("odm_id", odmId.toInt())
            body.put("firmware_version_major", old_maj.toInt())
            body.put("firmware_version_minor", old_min.toInt())
            body.put("firmware_version_revision", old_rev.toInt())
            body.put("event_link_id", UUID.randomUUID().toString())
            return body
        }

        /**
         * The top-level version fields hold the version before the update, and to_version inside
         * event_data holds the target version.
         */
        public fun getFirmwareStartEventBody(
            prodDevId: UInt,
            odmId: UInt,

            old_maj: UInt,
            old_min: UInt,
            old_rev: UInt,
            
            isDFU: Boolean,
            new_maj: UInt,
            new_min: UInt,
            new_rev: UInt,
        ) :JSONObject {
            val eventBody = getEventBody(
                type = EventType.FIRMWARE_UPDATE_START,
                prodDevId = prodDevId,
                odmId = odmId,
                old_maj = old_maj,
                old_min = old_min,
                old_rev = old_rev
            )

            val data = JSONObject()
            data.put("isFromDFUMode", isDFU)

            val toVersion = JSONObject()
            toVersion.put("firmware_version_major", new_maj.toInt())
            toVersion.put("firmware_version_minor", new_min.toInt())
            toVersion.put("firmware_version_revision", new_rev.toInt())
            data.put("to_version", toVersion)

            eventBody.put("event_data", data) 
            return eventBody
        }

        /**
         * Mutates and returns startObj itself. A second call on the same object throws
         * JSONException because to_version was already removed.
         */
        public fun getFirmwareFinishEventBody(
            startObj: JSONObject,
            duration: UInt,
            result: UInt,
            resultText: String
        ) : JSONObject {
            startObj.put("event_type", EventType.FIRMWARE_UPDATE_FINISH.id)
            startObj.put("timestamp", System.currentTimeMillis()/1000)

            // The old version must be read here, before a successful result overwrites these
            // fields.
            val fromMajor = startObj.getInt("firmware_version_major")
            val fromMinor = startObj.getInt("firmware_version_minor")
            val fromRevision = startObj.getInt("firmware_version_revision")

            val eventData = startObj.getJSONObject("event_data")

            val version = eventData.getJSONObject("to_version")
            // The removed to_version object is not discarded; it is refilled below and stored
            // again as from_version.
            eventData.remove("to_version")

            val toMajor = version.getInt("firmware_version_major")
            val toMinor = version.getInt("firmware_version_minor")
            val toRevision = version.getInt("firmware_version_revision")

            if (result == SUCCESS) {
                // on success, update main version
                startObj.put("firmware_version_major", toMajor)
                startObj.put("firmware_version_minor", toMinor)
                startObj.put("firmware_version_revision", toRevision)
            }

            // Example: an update from 1.2.3 to 1.3.0 that succeeds ends with 1.3.0 at top level
            // and 1.2.3 in from_version; on failure both read 1.2.3.
            version.put("firmware_version_major", fromMajor)
            version.put("firmware_version_minor", fromMinor)
            version.put("firmware_version_revision", fromRevision)
            eventData.put("from_version", version)

            eventData.put("duration_sec", duration.toInt())
            startObj.put("status_code", result.toInt())
            startObj.put("status_message", resultText)

            Logger.debug("finish event: (${startObj})")
            return startObj
        }
    }
}
