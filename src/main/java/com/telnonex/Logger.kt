/*
 * Filters messages against a severity threshold and writes those that pass to the Android log
 * under one tag. Each public level method checks the threshold under a read lock before logging,
 * and changes to it take the write lock.
 */
package com.telnonex

import android.util.Log

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class Logger {
    enum class LogLevel(val level: UShort) {
        TRACE(0u),
        INFO(1u),
        DEBUG(2u),
        CRITICAL(3u)
    }

    companion object {
        /**
         * Evaluated once, when the companion first loads, so a build type set later through
         * RuntimeConfig does not change it; if the build type is still UNKNOWN then, the start
         * level is CRITICAL.
         */
        private var logLevel: LogLevel =
            if (RuntimeConfig.buildType == RuntimeConfig.BuildType.DEBUG) {
                LogLevel.DEBUG
            } else {
                LogLevel.CRITICAL
            }
        private var loggingTag = "SCDEngine"
        private val logLock = ReentrantReadWriteLock()

        private fun shouldLog(level: LogLevel): Boolean {
            logLock.read {
                // A message passes when its level is at or above the threshold: with DEBUG(2),
                // DEBUG and CRITICAL pass, while TRACE and INFO are dropped.
                return logLevel.level <= level.level
            }
        }

        fun setLoggingLevel(level: LogLevel) {
            // Outside debug builds this call does nothing, so the threshold stays fixed.
            when (RuntimeConfig.buildType) {
                RuntimeConfig.BuildType.DEBUG -> {

                    logLock.write {
                        logLevel = level
                    }

                }

                else -> {

                }
            }
        }

        fun trace(message: String) {
            if (!this.shouldLog(LogLevel.TRACE)) { return }

            this.log(message, LogLevel.TRACE)

        }

        fun info(message: String) {
            if (!this.shouldLog(LogLevel.INFO)) { return }

            this.log(message, LogLevel.INFO)
        }

        fun debug(message: String) {
            if (!this.shouldLog(LogLevel.DEBUG)) { return }

            this.log(message, LogLevel.DEBUG)
        }

        fun critical(message: String) {
            if (!this.shouldLog(LogLevel.CRITICAL)) { return }

            this.log(message, LogLevel.CRITICAL)
        }

        private fun log(message: String, level: LogLevel) {
            // TRACE goes out at verbose priority and CRITICAL at error priority.
            when(level) {
                LogLevel.TRACE -> Log.v(this.loggingTag, message)
                LogLevel.INFO -> Log.i(this.loggingTag, message)
                LogLevel.DEBUG -> Log.d(this.loggingTag, message)
                LogLevel.CRITICAL -> Log.e(this.loggingTag, message)
            }
        }
    }
}
