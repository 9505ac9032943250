package com.splunk.android.common.utils

import java.lang.reflect.Field

/**
 * Fields found by reflection, keyed by the class they were looked up on and their name.
 */
class FieldCache(initialSize: Int) {

    private val fields = HashMap<Pair<Class<*>, String>, Field>(initialSize)

    fun get(clazz: Class<*>, fieldName: String): Field? = fields[clazz to fieldName]

    fun put(clazz: Class<*>, fieldName: String, field: Field) {
        fields[clazz to fieldName] = field
    }
}
