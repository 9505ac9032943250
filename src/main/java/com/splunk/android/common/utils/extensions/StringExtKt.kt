/*
 * String conversions: class lookup by name yields null on any Exception, so toKClass is null too,
 * while the JSON helpers pass the text to org.json constructors that throw JSONException on
 * malformed input.
 */
@file:JvmName("StringExtKt")

package com.splunk.android.common.utils.extensions

import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass

fun String.toClass(): Class<*>? {
    return try {
        Class.forName(this)
    } catch (e: Exception) {
        null
    }
}

fun String.toJSONArray(): JSONArray {
    return JSONArray(this)
}

fun String.toJSONObject(): JSONObject {
    return JSONObject(this)
}

fun String.toKClass(): KClass<*>? {
    return this.toClass()?.kotlin
}
