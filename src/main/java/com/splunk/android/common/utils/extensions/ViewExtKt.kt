package com.splunk.android.common.utils.extensions

import android.app.Activity
import android.content.ContextWrapper
import android.view.View

/**
 * Unwraps the view's context down to the activity that hosts it; null when there is none.
 */
fun View.getActivity(): Activity? {
    var context = context
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}
