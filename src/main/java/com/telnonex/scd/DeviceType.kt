/*
 * Derives the device family from an id or name marker, falling back to LUMISPA whenever no
 * recognised marker is found.
 */
package com.telnonex.scd

import com.telnonex.Logger
import java.util.Locale

enum class DeviceType {
    LUMISPA,
    BODY_IO;

    companion object {
        fun fromString(value: String): DeviceType {
            Logger.trace("DeviceType::fromString()")

            Logger.debug("fromString decoration query: $value")

            val lowerValue = value.lowercase(Locale.ROOT)
            return when {
                // The match is exact after lowercasing, so ">BDIO" gives BODY_IO while ">bdio2"
                // gives LUMISPA.
                lowerValue.equals("bdio") || lowerValue.equals(">bdio") -> BODY_IO
                else -> LUMISPA
            }
        }

        fun fromDeviceId(id: String): DeviceType {
            Logger.trace("DeviceType::fromDeviceId()")

            val lowerId = id.lowercase(Locale.ROOT)
            val decorationIndex = lowerId.indexOf(">")
            Logger.debug("fromDeviceId decoration index: $decorationIndex")
            return if(decorationIndex == -1) {
                LUMISPA
            } else {
                // Only the first '>' counts, and it is kept, so "abc>BdIo" becomes ">bdio", which
                // maps to BODY_IO.
                fromString(lowerId.substring(decorationIndex))
            }
        }

        /**
         * Builds the marker that fromDeviceId reads back; names without any of the three prefixes
         * get ">lmsp".
         */
        fun getIdSuffixForName(name: String): String {
            return if(name.startsWith("nuskinbdio", ignoreCase = true)
                || name.startsWith("renuspa io", ignoreCase = true)
                || name.startsWith("NSBDiO", ignoreCase = true)) {
                ">bdio"
            } else {
                ">lmsp"
            }
        }
    }
}
