/*
 * Writes a SessionId to JSON under "id" and "validFrom", the same keys SessionId.fromJSONObject
 * reads back.
 */
@file:JvmName("SessionIdKt")

package com.splunk.rum.common.storage

import org.json.JSONObject

fun SessionId.toJsonObject(): JSONObject {
    return JSONObject()
            .put(ID, id)
            .put(VALID_FROM, validFrom)
}

private const val ID = "id"
private const val VALID_FROM = "validFrom"
