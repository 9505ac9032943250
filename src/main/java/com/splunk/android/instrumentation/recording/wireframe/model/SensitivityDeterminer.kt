/*
 * Single-method interface judging a view's sensitivity, returning true, false or null.
 */
package com.splunk.android.instrumentation.recording.wireframe.model

import android.view.View

fun interface SensitivityDeterminer {

    fun isViewSensitive(view: View): Boolean?
}
