package com.splunk.android.common.utils.extensions

import com.splunk.android.common.utils.FieldAccessibility
import java.lang.reflect.Field

/**
 * Retrieves the value of a private or public field from this object by its [fieldName].
 */
fun <T> Any.get(fieldName: String): T? = get<T>(javaClass
        .findField(fieldName))

/**
 * The cast to T is unchecked, so a wrong T fails only where the result is used.
 */
fun <T> Any.get(field: Field): T? {
    FieldAccessibility.makeReadable(field)
    val any: Any? = field[this]
    return any as T?

}

val Any.simpleClassName: String
    get() = javaClass.simpleName

val Any.identity: String
    get() = javaClass.name + "@" + Integer.toHexString(System.identityHashCode(this))

inline fun <reified T> Any.invoke(methodName: String, vararg paramsPairs: Pair<Any, Class<*>>): T {

    val paramTypes = Array(paramsPairs.size) { paramsPairs[it].second }
    // T must match the method's declared return type, or the lookup throws NoSuchMethodException.
    val method = javaClass.findMethod(methodName, T::class.java, *paramTypes)

    val params = Array(paramsPairs.size) { paramsPairs[it].first }
    return method.invoke(this, *params) as T

}

/**
 * Sets [value] to a private or public field with the specified [fieldName] of this object.
 */
fun <T> Any.set(fieldName: String, value: T) = set(javaClass
        .findField(fieldName), value)

/**
 * @see [set]
 */
fun <T> Any.set(field: Field, value: T) {
    FieldAccessibility.makeWritable(field)
    field.set(this, value)
}
