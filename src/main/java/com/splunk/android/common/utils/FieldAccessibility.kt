package com.splunk.android.common.utils

import java.lang.reflect.Field

/**
 * Opens fields found by reflection for reading or writing, whatever their declared visibility.
 */
object FieldAccessibility {

    fun makeReadable(field: Field) {
        field.isAccessible = true
    }

    fun makeWritable(field: Field) {
        field.isAccessible = true
    }
}
