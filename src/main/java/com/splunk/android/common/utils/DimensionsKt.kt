package com.splunk.android.common.utils

import android.content.res.Resources

/**
 * Converts density-independent pixels to pixels with the system display density.
 */
fun dpToPxF(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
