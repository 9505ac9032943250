package com.telnonex.utils

import com.telnonex.Logger
import org.json.JSONObject
import java.io.File

/**
 * Debug records of treatments, one JSON file per id. They share the folder with the related-data
 * files of Utils, which are named by the bare id, so these carry a prefix.
 */
class DebugInfo {
    companion object {
        private const val FILE_PREFIX = "debug_info_"
        private var directory: String = ""

        fun setFilesLocation(path: String) {
            directory = path
        }

        private fun file(id: UInt) = File(directory, FILE_PREFIX + id.toString())

        fun saveDebugInfo(id: UInt, debugInfo: JSONObject) {
            file(id).writeText(debugInfo.toString())
            Logger.debug("Save debug info to ${file(id).absolutePath}")
        }

        /**
         * A missing record reads as an empty object.
         */
        fun loadDebugInfo(id: UInt): JSONObject {
            val debugFile = file(id)
            return if (debugFile.exists()) JSONObject(debugFile.readText()) else JSONObject()
        }

        fun removeDebugInfo(id: UInt) {
            file(id).delete()
        }
    }
}
