package com.splunk.android.instrumentation.recording.wireframe

import android.graphics.Paint
import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe

/** Answers for a view; null means no answer. */
typealias ViewMappingLambda = (Wireframe.Frame.Scene.Window.View) -> Boolean?

typealias PaintBlock = (Paint) -> Unit
