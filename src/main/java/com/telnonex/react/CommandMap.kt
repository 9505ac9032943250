/*
 * Wraps a React Native ReadableMap passed in from JavaScript and reads typed values from it by
 * key, with the nested Array class doing the same for a ReadableArray by index. Callers are
 * expected to test a key with hasKey, isNull or an is* predicate first, since the string, map and
 * array getters throw on a null value through !!. Nested maps and arrays come back wrapped again
 * as CommandMap or CommandMap.Array, so a whole command tree can be walked without touching the
 * bridge types.
 */
package com.telnonex.react

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType

class CommandMap(
    private val readableMap: ReadableMap,
) {
    fun hasKey(name: String): Boolean = this.readableMap.hasKey(name)

    fun isNull(name: String): Boolean {
        return this.readableMap.isNull(name)
    }

    fun isInt(name: String): Boolean {
        return this.readableMap.getType(name) == ReadableType.Number || this.readableMap.getType(name) == ReadableType.Boolean // booleans are accepted as ints, read as 1/0
    }

    fun isString(name: String): Boolean {
        return this.readableMap.getType(name) == ReadableType.String
    }

    fun isMap(name: String): Boolean {
        return this.readableMap.getType(name) == ReadableType.Map
    }

    fun isArray(name: String): Boolean {
        return this.readableMap.getType(name) == ReadableType.Array
    }

    fun getBoolean(name: String): Boolean {
        return readableMap.getBoolean(name)
    }

    /**
     * The type is checked first so that every value isInt accepts can be read here: true yields 1,
     * false yields 0, and a Number such as 7 yields 7.
     */
    fun getInt(name: String): Int {
        if (readableMap.getType(name) == ReadableType.Boolean) { // booleans are read as 1/0
            return if (readableMap.getBoolean(name)) {
                1
            } else {
                0
            }
        } else {
            return readableMap.getInt(name)
        }
    }

    fun getDouble(name: String): Double {
        return readableMap.getDouble(name)
    }

    /**
     * The !! turns a null entry into a NullPointerException, so callers check isNull beforehand.
     */
    fun getString(name: String): String {
        return this.readableMap.getString(name)!!
    }

    /**
     * Returns this class's own nested Array wrapper, not kotlin.Array; a null entry throws through
     * !!.
     */
    fun getArray(name: String): Array {
        return Array(this.readableMap.getArray(name)!!)
    }

    fun getMap(name: String): CommandMap {
        return CommandMap(this.readableMap.getMap(name)!!)
    }

    /**
     * Each call starts a new pass over the map's keys, for callers that walk entries whose names
     * they do not know in advance.
     */
    fun getIterator(): ReadableMapKeySetIterator {
        return this.readableMap.keySetIterator()
    }

    fun getType(name: String): ReadableType = this.readableMap.getType(name)

    /**
     * Index-based counterpart of CommandMap over a ReadableArray; indexes run from 0 to size() -
     * 1, and the string, map and array getters throw on null elements as in CommandMap.
     */
    class Array(
        private val readableArray: ReadableArray,
    ) {
        fun getNthBoolean(index: Int): Boolean {
            return readableArray.getBoolean(index)
        }

        fun getNthInt(index: Int): Int {
            return readableArray.getInt(index)
        }

        fun getNthDouble(index: Int): Double {
            return readableArray.getDouble(index)
        }

        // Unlike CommandMap.isInt, only Number counts here, so a Boolean element answers false.
        fun isNthInt(index: Int): Boolean {
            return this.readableArray.getType(index) == ReadableType.Number
        }

        fun getNthString(index: Int): String {
            return this.readableArray.getString(index)!!
        }

        fun isNthString(index: Int): Boolean {
            return this.readableArray.getType(index) == ReadableType.String
        }

        fun getNthMap(index: Int): CommandMap {
            return CommandMap(this.readableArray.getMap(index)!!)
        }

        fun isNthMap(index: Int): Boolean {
            return this.readableArray.getType(index) == ReadableType.Map
        }

        fun getNthArray(index: Int): Array {
            return Array(this.readableArray.getArray(index)!!)
        }

        fun isNthArray(index: Int): Boolean {
            return this.readableArray.getType(index) == ReadableType.Array
        }

        fun isNthNull(index: Int): Boolean {
            return this.readableArray.isNull(index)
        }

        fun getNthType(index: Int): ReadableType {
            return this.readableArray.getType(index)
        }

        fun size(): Int {
            return this.readableArray.size()
        }
    }
}
