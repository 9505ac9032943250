/*
 * Reads fields, writes fields and calls methods on any object by name through Java reflection,
 * reusing each resolved Field or Method from a cache keyed by the target's runtime class and
 * member name while USE_CACHE is true. Callers either run a block with Scope as its receiver,
 * whose extensions delegate to the cached helpers, or call the JvmName-annotated functions
 * directly. All calls on one Reflector share its three caches.
 */
package com.splunk.android.common.utils.reflector

import com.splunk.android.common.utils.FieldCache
import com.splunk.android.common.utils.FieldAccessibility
import com.splunk.android.common.utils.MethodCache
import com.splunk.android.common.utils.extensions.findField
import com.splunk.android.common.utils.extensions.findMethod
import java.lang.reflect.Field
import java.lang.reflect.Method

class Reflector constructor(
    initialReadableFieldSize: Int = 8,
    initialWritableFieldSize: Int = 8,
    initialMethodSize: Int = 8
) {

    /**
     * Reads and writes use separate caches, so a cached field for reading has passed through
     * makeReadable and one for writing through makeWritable.
     */
    private val readableFieldCache = FieldCache(initialReadableFieldSize)
    private val writableFieldCache = FieldCache(initialWritableFieldSize)
    private val methodCache = MethodCache(initialMethodSize)
    /**
     * One Scope is created per Reflector and reused by every reflect call.
     */
    val scope = Scope()

    inline fun <T> reflect(block: Scope.() -> T): T {
        return block.invoke(scope)
    }

    inner class Scope {
        fun <T> Any.get(fieldName: String): T {
            return getWithCache(fieldName)
        }

        // The requested type T is used as the expected return type of the method lookup.
        inline fun <reified T : Any> Any.invoke(
            methodName: String,
            vararg paramsPairs: Pair<*, Class<*>>
        ): T {
            // The varargs array is passed as a single array, matching the member's Array
            // parameter.
            return invokeWithCache(
                methodName, T::class.java,
                paramsPairs
            )
        }

        fun Any.set(
            fieldName: String,
            value: Any?
        ) {
            setWithCache(fieldName, value)
        }

        val reflector: Reflector get() = this@Reflector

        @JvmName("setField")
        fun set(target: Any, fieldName: String, value: Any?) = target.setWithCache(fieldName, value)
    }

    @JvmName("getFieldWithCache")
    fun getWithCache(target: Any, fieldName: String): Any? = target.getWithCache(fieldName)

    @JvmName("invokeMethodWithCache")
    fun <T> invokeWithCache(target: Any, methodName: String, returnType: Class<T>, vararg paramsPairs: Pair<*, Class<*>>): T? =
        target.invokeWithCache(methodName, returnType, paramsPairs)

    /**
     * On a cache miss, findField resolves the field, makes it writable and caches it, so later
     * sets on the same class skip the lookup.
     */
    fun Any.setWithCache(
        fieldName: String,
        value: Any?
    ) {
        var targetField: Field? = null
        if (USE_CACHE) {
            targetField = writableFieldCache.get(this.javaClass, fieldName)
        }
        if (targetField == null) {
            targetField = this.javaClass.findField(fieldName)
            FieldAccessibility.makeWritable(targetField)
            if (USE_CACHE) {
                writableFieldCache.put(this.javaClass, fieldName, targetField)
            }
        }
        targetField.set(this, value)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.getWithCache(
        fieldName: String
    ): T {
        var targetField: Field? = null
        if (USE_CACHE) {
            targetField = readableFieldCache.get(this.javaClass, fieldName)
        }
        if (targetField == null) {
            targetField = this.javaClass.findField(fieldName)
            FieldAccessibility.makeReadable(targetField)
            if (USE_CACHE) {
                readableFieldCache.put(this.javaClass, fieldName, targetField)
            }
        }
        // T is erased here, so a wrong type argument fails with ClassCastException where the
        // caller uses the value, not at this cast.
        return targetField.get(this) as T
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.invokeWithCache(
        methodName: String,
        returnType: Class<T>,
        paramsPairs: Array<out Pair<*, Class<*>>>
    ): T {
        var targetMethod: Method? = null
        // Pairs (5 to Integer::class.java, "a" to String::class.java) give types [Integer, String]
        // here and params [5, "a"] below. The types form part of the cache key and select the
        // overload.
        val types = Array(paramsPairs.size) { paramsPairs[it].second }
        if (USE_CACHE) {
            targetMethod = methodCache.get(this.javaClass, methodName, returnType, types)
        }
        if (targetMethod == null) {
            targetMethod = this.javaClass.findMethod(methodName, returnType, *types)
            if (USE_CACHE) {
                methodCache.put(this.javaClass, methodName, returnType, types, targetMethod)
            }
        }
        val params = Array(paramsPairs.size) { paramsPairs[it].first }
        // Method.invoke wraps any exception thrown by the called method in
        // InvocationTargetException.
        return targetMethod.invoke(this, *params) as T
    }

    companion object {
        /**
         * If this were false, every call would resolve its member through findField or findMethod
         * again.
         */
        const val USE_CACHE = true
    }
}
