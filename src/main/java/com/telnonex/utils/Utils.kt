/*
 * Static helpers for hex and MAC-address text, integer range checks, UTF-8 length trimming,
 * conversion of CommandMap trees to org.json objects, and file-backed storage of per-engine JSON
 * and an install id. The only shared state is the private directory, set by setFilesLocation.
 * Every file helper builds its path from that directory, so setFilesLocation must run before
 * saveRelatedData, loadRelatedData, removeRelatedData, initInstallId or loadInstallId.
 * initInstallId must also run before loadInstallId for the latter to return an id.
 */
package com.telnonex.utils

import android.util.Base64
import com.facebook.react.bridge.ReadableType
import com.telnonex.Logger
import com.telnonex.react.CommandMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Utils  {

    companion object {
        private var directory: String = ""

        /**
         * Reuses bytesToHex and splits its output into two-character pairs, so bytes 0x0A and 0xFF
         * give "[0A, FF]" and an empty array gives "[]".
         */
        fun bytesToPrettyHex(array: ByteArray): String {
            val result = StringBuilder("[")
            val hexByteString = bytesToHex(array).chunked(2)

            hexByteString.forEachIndexed { index, value ->
                result.append(value)
                if (index != hexByteString.size -1) {
                    result.append(", ")
                }
            }

            return result.append(']').toString()
        }

        fun bytesToHex(array: ByteArray): String {
            val result = StringBuilder()

            array.forEach {
                // For a Byte, %x formats negative values as unsigned, so -1 gives "ff" and the
                // result is always two digits per byte.
                val hex = String.format("%02x", it)
                result.append(hex.uppercase())
            }

            return result.toString()
        }

        fun isByte(value: Int): Boolean {
            // Signed 8-bit range, -128 through 127.
            return value in Byte.MIN_VALUE..Byte.MAX_VALUE
        }

        fun isUByte(value: Int): Boolean {
            return value in UByte.MIN_VALUE.toInt()..UByte.MAX_VALUE.toInt()
        }

        fun isShort(value: Int): Boolean {
            // Despite the name, this accepts the unsigned 16-bit range 0 through 65535, so any
            // negative value returns false.
            return value in UShort.MIN_VALUE.toInt()..UShort.MAX_VALUE.toInt()
        }

        private val SHA256_REGEX = """[a-fA-F0-9]{64}""".toRegex()
        fun isSHA256(value: String): Boolean {
            // Cheap rejection by length before the regex, which must also match the whole string.
            if (value.length != 64) {
                return false
            }
            return SHA256_REGEX.matches(value)
        }

        /**
         * Each two-character chunk is parsed as base 16 and wrapped into a signed byte, so "FF"
         * becomes -1. Non-hex characters throw NumberFormatException.
         */
        fun hexStringToByteArray(hexString: String): ByteArray {
            val chunks = hexString.chunked(2)
            return chunks.map {it.toInt(16).toByte()}.toByteArray()
        }

        fun macAddressStringToByteArray(macAddress: String): ByteArray {
            // Colons are stripped first, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and then
            // six bytes.
            val string = macAddress.split(":").joinToString("")
            return hexStringToByteArray(string)
        }

        fun bytesToMacAddress(macAddress: ByteArray): String {
            var result = StringBuilder()
            macAddress.forEachIndexed { index, value ->
                val hex = String.format("%02x", value)
                result.append(hex)

                if (index != macAddress.size -1) {
                    result.append(":")
                }
            }
            return result.toString().uppercase()
        }

        /**
         * Parses the string, decrements the byte array in place, then formats it back as uppercase
         * colon-separated text.
         */
        fun decrementMacAddress(macAddress: String): String {
             val byteArray = macAddressStringToByteArray(macAddress)
             decrementMacAddress(byteArray)
             return bytesToMacAddress(byteArray)
        }

        fun decrementMacAddress( macAddress: ByteArray) :Unit {
            // Only index 5 changes, and it wraps without affecting index 4, so ...:01:00 becomes
            // ...:01:FF. Arrays shorter than six bytes throw.
            macAddress[5]--
        }

        fun readUShortFromBytes( bytes: ByteArray , offset: Int): UShort {
            // Throws if offset+2 is past the end. Bytes 0x01 0x02 read big-endian as 258, and 0xFF
            // 0xFF becomes 65535 after toUShort.
            val range = bytes.copyOfRange(offset, offset+2)

            return ByteBuffer.wrap(range).order(ByteOrder.BIG_ENDIAN).getShort(0).toUShort()
        }

        fun trimStringToByteLength(text: String, byteLength: Int): String {
            var newString = text
            var stringSize = newString.toByteArray().size
            // Drops one char at a time and re-encodes as UTF-8 until the result fits. For example,
            // "aé" is 3 bytes, so a limit of 2 yields "a".
            while(stringSize > byteLength) {
                newString = newString.substring(0, newString.length-1)
                stringSize = newString.toByteArray().size
            }

            return newString
        }

        private const val ENGINE_INSTALL_ID = "install_id_storage"

        fun sanitizeDeviceId(id: String): String {
            Logger.debug("Sanitizing: $id")
            var sanitizedDeviceId = id.lowercase()

            // Drop everything from the first '>' on
            val ix = id.indexOf(">")
            if (ix != -1) {
                sanitizedDeviceId = sanitizedDeviceId.substring(0, ix)
            }

            Logger.debug("Sanitized: $sanitizedDeviceId")
            return sanitizedDeviceId
        }

        fun setFilesLocation(path: String) {
            directory = path
        }

        fun mapToJSON(map: CommandMap): JSONObject {
            var json =  JSONObject()
            var iterator = map.getIterator()
            while(iterator.hasNextKey()){
                var key = iterator.nextKey()

                // Numbers are always read as Double. Nested maps and arrays recurse through
                // mapToJSON and arrayToJSON.
                when(map.getType(key)){
                    // JSONObject.NULL keeps the key present rather than dropping it.
                    ReadableType.Null -> json.put(key, JSONObject.NULL)
                    ReadableType.Boolean -> json.put(key, map.getBoolean(key))
                    ReadableType.Number -> json.put(key, map.getDouble(key))
                    ReadableType.String -> json.put(key, map.getString(key))
                    ReadableType.Map -> json.put(key, mapToJSON(map.getMap(key)))
                    ReadableType.Array -> json.put(key, arrayToJSON(map.getArray(key)))
                    else -> { }
                }
            }
        return json
        }
        
        fun arrayToJSON(array: CommandMap.Array): JSONArray {
            var json =  JSONArray()
            for (i in 0 until array.size()) {
                when(array.getNthType(i) ){
                    // Null elements are skipped, so later elements shift down: a three-element
                    // array with a null in the middle becomes two elements.
                    ReadableType.Null -> {}
                    ReadableType.Boolean -> json.put(array.getNthBoolean(i))
                    ReadableType.Number -> json.put(array.getNthDouble(i))
                    ReadableType.String -> json.put(array.getNthString(i))
                    ReadableType.Map -> json.put(mapToJSON(array.getNthMap(i)))
                    ReadableType.Array -> json.put(arrayToJSON(array.getNthArray(i)))
                    else -> {}
                }
            }
            return json
        }

        fun saveRelatedData(engineUID: UInt, map: CommandMap) {
            saveRelatedData(engineUID, mapToJSON(map))
        }
        fun saveRelatedData(engineUID: UInt, relatedData: JSONObject) {
            val engineIdString = engineUID.toString()
            // The file is named by the engine id in decimal, and writeText replaces any earlier
            // content.
            val configFile = File(directory, engineIdString)
            configFile.writeText(relatedData.toString())

            Logger.debug("Save related data to ${configFile.absolutePath}")
        }

        fun loadRelatedData(engineUID: UInt) : JSONObject {
            val engineIdString = engineUID.toString()
            val configFile = File(directory, engineIdString)
            Logger.debug("Load related data from ${configFile.absolutePath}, exists: ${configFile.exists()}")

            // A missing file yields an empty object, while unparsable content makes the JSONObject
            // constructor throw JSONException.
            if (configFile.exists()) {
                val json = configFile.readText()
                return JSONObject(json)
            }

            return JSONObject()
        }

        fun removeRelatedData(engineUID: UInt) {
            val idString = engineUID.toString()
            val fileToDelete = File(directory, idString)
            if (fileToDelete.exists()){
                Logger.debug("Remove related data from ${fileToDelete.absolutePath}")
                fileToDelete.delete()
            } else {
                Logger.debug("No file to delete ${fileToDelete.absolutePath}")
            }
        }

        fun initInstallId(){
            val configFile = File(directory, ENGINE_INSTALL_ID)
            // Writes only once. Later calls keep the stored id, which is "A-" followed by the
            // Base64 of the current millisecond timestamp's decimal digits.
            if (configFile.exists() == false){
                val actualInstallId = System.currentTimeMillis().toString()
                val result = "A-"+Base64.encodeToString(actualInstallId.toByteArray(), Base64.NO_WRAP)
                Logger.debug("Install Id is $result")
                configFile.writeText(result)
            }
        }

        fun loadInstallId(): String {
            val configFile = File(directory, ENGINE_INSTALL_ID)
            Logger.debug("Load install id. Exists: ${configFile.exists()}")

            // Returns the stored text exactly as written by initInstallId.
            if (configFile.exists()) {
                return configFile.readText()
            }

            return ""
        }
    }
}
