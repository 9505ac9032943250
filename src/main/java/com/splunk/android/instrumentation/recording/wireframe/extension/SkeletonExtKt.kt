/*
 * Turns a skeleton into a JSON object. Every kind gets its rect as [left, top, right, bottom],
 * then a type tag ("color" or "text") and that kind's own fields.
 */
package com.splunk.android.instrumentation.recording.wireframe.extension

import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton
import org.json.JSONArray
import org.json.JSONObject

/**
 * Example: a red rect gives {"rect":[0,0,10,4],"type":"color","colors":[-65536]}.
 */
fun Skeleton.toJSONObject(): JSONObject {
    val json = JSONObject()
        .put("rect", JSONArray(listOf(rect.left, rect.top, rect.right, rect.bottom)))
    when (this) {
        is Skeleton.Color -> {
            json.put("type", "color").put("colors", JSONArray(colors))
            // A plain rect has null radii and gets no "radii" key at all. A round rect's rx and ry
            // are written as doubles, for example [4.0, 4.0].
            radii?.let { json.put("radii", JSONArray(it.map(Float::toDouble))) }
        }
        is Skeleton.Text -> json.put("type", "text")
            .put("color", color)
            .put("size", size.toDouble())
            .put("font", JSONObject()
                .put("name", font.name)
                .put("italic", font.isItalic)
                .put("weight", font.weight))
    }
    return json
}
