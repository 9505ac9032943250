/*
 * Caches reflected methods under a list of class, name, return type and each parameter type. A
 * List key compares these element by element, which a raw array would not, so equal signatures
 * find the same entry.
 */
package com.splunk.android.common.utils

import java.lang.reflect.Method

/**
 * Methods found by reflection, keyed by class, name, expected return type and parameter types.
 */
class MethodCache(initialSize: Int) {

    private val methods = HashMap<List<Any>, Method>(initialSize)

    fun get(clazz: Class<*>, methodName: String, returnType: Class<*>, types: Array<Class<*>>): Method? =
        methods[key(clazz, methodName, returnType, types)]

    fun put(clazz: Class<*>, methodName: String, returnType: Class<*>, types: Array<Class<*>>, method: Method) {
        methods[key(clazz, methodName, returnType, types)] = method
    }

    private fun key(clazz: Class<*>, methodName: String, returnType: Class<*>, types: Array<Class<*>>): List<Any> =
        listOf(clazz, methodName, returnType, *types)
}
