package com.telnonex.utils

import com.telnonex.react.CommandMap

/**
 * Builds the command maps the engine sends on its own.
 */
interface CommandMapCreator {
    fun createGetDeviceInfo(): CommandMap
}
