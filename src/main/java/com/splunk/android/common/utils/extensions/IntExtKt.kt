package com.splunk.android.common.utils.extensions

/**
 * Example: opaque red gives "#FFFF0000".
 */
fun Int.toArgbHexString(): String = String.format("#%08X", this)
