/*
 * Reflective lookups that start at a class and try it and then each superclass in turn until a
 * declared field or method matches, making the match accessible before returning it. findMethod
 * also requires the found method's return type to fit the expected one through
 * isReturnTypeCompatible, while hasField turns findField's exception into a boolean.
 */
package com.splunk.android.common.utils.extensions

import java.lang.reflect.Field
import java.lang.reflect.Method

fun Class<*>.findField(name: String): Field {
    var currentClass: Class<*> = this
    while (true) {
        try {
            return currentClass.getDeclaredField(name).apply { isAccessible = true }
        } catch (e: NoSuchFieldException) {
            // superclass becomes null past the root of the hierarchy, so the search ends with an
            // error naming the starting class; a field declared only in a parent fails on the
            // child and is found on the next pass.
            currentClass = currentClass.superclass
                    ?: throw NoSuchFieldException("Property '${this.name}.$name' not found")
        }
    }
}

fun Class<*>.findMethod(methodName: String, returnType: Class<*>, vararg types: Class<*>): Method {
    var currentClass: Class<*> = this
    while (true) {
        try {
            val javaMethod = currentClass.getDeclaredMethod(methodName, *types)
            val methodReturnType = javaMethod.returnType
            if (isReturnTypeCompatible(returnType, methodReturnType)) {
                return javaMethod.apply { isAccessible = true }
            }
            // This exception is caught just below, so a return-type mismatch does not stop the
            // search: it moves on to the superclass, and if nothing matches, the final error
            // replaces this message.
            throw NoSuchMethodException("Method '${javaMethod.returnType.name} ${currentClass.name}.$methodName(${types.joinToString(", ") { it.name }})' found with different return type. Expected '${returnType.name}'.")
        } catch (e: NoSuchMethodException) {
            currentClass = currentClass.superclass
                    ?: throw NoSuchMethodException("Unable to find method '${returnType.name} ${this.name}.$methodName(${types.joinToString(", ") { it.name }})'")
        }
    }
}

fun isReturnTypeCompatible(expected: Class<*>, actual: Class<*>): Boolean {
    return when {
        expected.isAssignableFrom(actual) -> true
        // Void, void and Unit count as one group, so an expected Unit accepts a void method but
        // rejects one returning Integer.
        expected === Void::class.java || expected === Void.TYPE || expected === Unit::class.java ->
            actual === Void::class.java || actual === Void.TYPE || actual === Unit::class.java
        else -> toPrimitiveClass(expected) == toPrimitiveClass(actual)
    }
}

/**
 * Any other class, including the Void wrapper, comes back unchanged.
 */
fun toPrimitiveClass(clazz: Class<*>): Class<*> {
    return if (clazz.isPrimitive) {
        clazz
    } else {
        when (clazz) {
            Integer::class.java -> Integer.TYPE
            java.lang.Boolean::class.java -> java.lang.Boolean.TYPE
            java.lang.Long::class.java -> java.lang.Long.TYPE
            java.lang.Float::class.java -> java.lang.Float.TYPE
            java.lang.Double::class.java -> java.lang.Double.TYPE
            java.lang.Byte::class.java -> java.lang.Byte.TYPE
            java.lang.Short::class.java -> java.lang.Short.TYPE
            java.lang.Character::class.java -> java.lang.Character.TYPE
            else -> clazz
        }
    }
}

fun Class<*>.hasField(name: String): Boolean {
    // Only NoSuchFieldException is turned into false; any other exception propagates.
    return try {
        this.findField(name)
        true
    } catch (ex: NoSuchFieldException) {
        false
    }
}
