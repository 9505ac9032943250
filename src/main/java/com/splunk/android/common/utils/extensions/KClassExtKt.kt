/*
 * Static-field helpers for Kotlin classes that reuse the hierarchy search of Class.findField and
 * pass null as the receiver, which works only for static fields; each access first applies the
 * matching FieldAccessibility call.
 */
package com.splunk.android.common.utils.extensions

import com.splunk.android.common.utils.FieldAccessibility
import java.lang.reflect.Field
import kotlin.reflect.KClass

fun KClass<*>.findField(name: String): Field {
    return (this.java).findField(name)
}

fun <T> KClass<*>.getStatic(fieldName: String): T? {
    return findField(fieldName).apply { FieldAccessibility.makeReadable(this) }.get(null) as T?
}

fun <T> KClass<*>.setStatic(fieldName: String, value: T) {
    return findField(fieldName).run {
        apply { FieldAccessibility.makeWritable(this) }.set(null, value)
    }
}
