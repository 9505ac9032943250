/*
 * Guards one nullable value, with null meaning invalid, using a coroutine Mutex; every method
 * blocks the calling thread through runBlocking so plain threads can use it. doWithIfValid runs
 * its callback with the lock held, and because Mutex is not reentrant, a callback that calls back
 * into the same instance would wait forever.
 */
package com.telnonex.utils

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SynchronizedValue<ValueType>(
    private var value: ValueType? = null
) {
    private val mutex = Mutex()

    fun set(newValue: ValueType) = runBlocking {
        mutex.withLock {
            value = newValue
        }
    }

    @Throws(InterruptedException::class)
    fun invalidate() = runBlocking {
        mutex.withLock  {
            value = null
        }
    }

    @Throws(InterruptedException::class)
    fun isValid(): Boolean = runBlocking {
        mutex.withLock {
            return@runBlocking value != null
        }
    }

    @Throws(InterruptedException::class)
    fun isInvalid(): Boolean = !isValid()

    fun doWithIfValid(code: (ValueType) -> Unit): Unit = runBlocking {
        mutex.withLock {
            value?.let { safeValue ->
                code.invoke(safeValue)
            }
        }
    }

    fun doWithIfValidAndClear(code: (ValueType) -> Unit) {
        // We move the value outside the lock because `code` can take arbitrarily long.
        // The rough Java equivalent would be `ValueType valueToPass = null;` outside the `runBlocking`
        var valueToPass: ValueType? = null

        runBlocking {
            mutex.withLock {
                // Taking and clearing in one locked step lets only one of two concurrent callers
                // receive the value; the other sees null and skips code.
                valueToPass = value
                value = null
            }
        }

        valueToPass?.let { safeValue ->
            code.invoke(safeValue)
        }
    }

}
