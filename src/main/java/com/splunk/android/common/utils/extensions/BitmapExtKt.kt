package com.splunk.android.common.utils.extensions

import android.graphics.Bitmap

/**
 * Handles OutOfMemoryError when creating a copy of the image
 */
fun Bitmap.copyOrNull(config: Bitmap.Config = this.config ?: Bitmap.Config.ARGB_8888, isMutable: Boolean = true): Bitmap? {
    // Returns null instead of throwing when there is not enough memory for the copy.
    return try {
        copy(config, isMutable)
    } catch (e: OutOfMemoryError) {
        null
    }

}

operator fun Bitmap.get(x: Int, y: Int): Int
        = getPixel(x, y)
