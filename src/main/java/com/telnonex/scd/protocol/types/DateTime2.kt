/*
 * Represents a timestamp as two unsigned counts: whole days since 1900-01-01 and milliseconds
 * since that day's midnight. It converts the pair to and from LocalDateTime, Unix epoch seconds,
 * response maps and an 8-byte encoding. Every factory goes through fromDate, which splits a
 * LocalDateTime into the pair. Every output path reads outputtedDays and outputtedMilliseconds,
 * which substitute the 2000-01-01 replacement whenever isInvalid is set. isInvalid starts true
 * only for the marker pair, and applyCorrection also flags shifted results outside 2000 to 2038.
 */
package com.telnonex.scd.protocol.types

import com.telnonex.scd.extensions.isBetween
import com.telnonex.scd.extensions.toUnixEpochUTCTimestamp
import com.telnonex.utils.ByteArrayWriter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class DateTime2 internal constructor(
    private val days: UInt,
    private val milliseconds: UInt
) {
    /**
     * Set at construction only for the marker pair; range is not checked here, only
     * applyCorrection rechecks it through the private setter.
     */
    var isInvalid = isUnknownTimestamp(days, milliseconds)
        private set

    /**
     * toMap, toBytes and toDate all read these rather than the raw fields, so an invalid value is
     * emitted as 36524 days and 0 ms, which is 2000-01-01 00:00.
     */
    private val outputtedDays: UInt
        get() = when(isInvalid) {
            true -> INVALID_TIMESTAMP_REPLACEMENT.days
            else -> days
        }

    private val outputtedMilliseconds: UInt
        get() = when(isInvalid) {
            true -> INVALID_TIMESTAMP_REPLACEMENT.milliseconds
            else -> milliseconds
        }

    companion object {
        private val MEASURE_START_DATE = LocalDateTime.of(1900, 1, 1, 0, 0)
        private val VALID_TIMESTAMP_RANGE_START = LocalDateTime.of(2000, 1, 1, 0, 0, 0)
        private val VALID_TIMESTAMP_RANGE_END = LocalDateTime.of(2038, 1, 1, 0, 0, 0)
        /**
         * Yields 36524 days: 100 years with 24 leap days, since 1900 itself is not a leap year,
         * and 0 ms.
         */
        private val INVALID_TIMESTAMP_REPLACEMENT = DateTime2.fromDate(VALID_TIMESTAMP_RANGE_START)


        private fun fromDate(date: LocalDateTime): DateTime2 {
            // Counts whole days only; for example, 2000-01-01T12:30 gives 36524.
            val days = ChronoUnit.DAYS.between(MEASURE_START_DATE, date).toInt().toUInt()

            val calculatedMidnight = date
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
                .withNano(0)
            // Counts from the same day's midnight; for 12:30 this is 45,000,000.
            val milliseconds = ChronoUnit.MILLIS.between(calculatedMidnight, date).toInt().toUInt()

            return DateTime2(
                days = days,
                milliseconds = milliseconds
            )
        }

        fun now(): DateTime2 {
            val time = LocalDateTime.now()
            return fromDate(time)
        }

        @Suppress("UNCHECKED_CAST")
        private fun fromMap(map: Map<String, Any>): DateTime2 {
            return DateTime2(
                days = map["daysSinceJanuary1st1900"] as UInt,
                milliseconds = map["millisecondsSinceMidnight"] as UInt
            )
        }

        @Suppress("UNCHECKED_CAST")
        fun fromResponseMap(map: Map<String, Any>): DateTime2 {
            return fromMap(map["payload"] as Map<String, Any>)
        }

        fun fromUnixEpochUTCTimestamp(timestamp: Long): DateTime2 {
            // Reads whole seconds in UTC, so the resulting milliseconds are always a multiple of
            // 1000.
            val time = LocalDateTime.from(Instant.ofEpochSecond(timestamp).atZone(ZoneId.of("UTC")))
            return fromDate(time)
        }

        /**
         * Inverse of fromDate: (36524, 45000000) gives 2000-01-01T12:30.
         */
        private fun dateFrom(days: UInt, milliseconds: UInt): LocalDateTime =
            MEASURE_START_DATE
                .plusDays(days.toLong())
                .plus(milliseconds.toLong(), ChronoUnit.MILLIS)

        private fun isOutOfRangeTimestamp(days: UInt, milliseconds: UInt): Boolean =
            isOutOfRange(dateFrom(days, milliseconds))

        private fun isOutOfRange(date: LocalDateTime): Boolean =
            !date.isBetween(VALID_TIMESTAMP_RANGE_START, VALID_TIMESTAMP_RANGE_END)

        private fun isInvalidTimestamp(days: UInt, milliseconds: UInt): Boolean =
            isUnknownTimestamp(days, milliseconds) || isOutOfRangeTimestamp(days, milliseconds)

        /**
         * Matches only when both fields equal the same fixed marker; any other pair, including 0
         * and 0, counts as known.
         */
        private fun isUnknownTimestamp(days: UInt, milliseconds: UInt): Boolean =
            days == 0xDEAD_DEAD.toUInt() && milliseconds == 0xDEAD_DEAD.toUInt()
    }

    fun toMap(): Map<String, UInt> = mapOf(
        "daysSinceJanuary1st1900" to outputtedDays,
        "millisecondsSinceMidnight" to outputtedMilliseconds
    )

    fun toBytes(): ByteArray {
        val bytes = ByteArray(8)
        val output = ByteArrayWriter(bytes)
        output.writeUInt(outputtedDays)
        output.writeUInt(outputtedMilliseconds)
        return bytes
    }

    fun toDate(): LocalDateTime =
        dateFrom(outputtedDays, outputtedMilliseconds)

    fun toTelemetryTimestamp(): Long = toDate().toUnixEpochUTCTimestamp()

    /**
     * Invalid values are returned unchanged. Otherwise deltaTimeCorrection is added to the epoch
     * value, and because the sum goes to fromUnixEpochUTCTimestamp, it is read as seconds.
     */
    fun applyCorrection(deltaTimeCorrection: Long): DateTime2 {
        when (isInvalid) {
            true -> return this
            else -> {
                val date = toDate()
                val dateTimestamp: Long = date.toUnixEpochUTCTimestamp()
                val correctedDateTimestamp = dateTimestamp + deltaTimeCorrection
                val result: DateTime2 = fromUnixEpochUTCTimestamp(correctedDateTimestamp)
                // Replaces the flag set by the constructor, so a shifted result outside the 2000
                // to 2038 range, as judged by isBetween, is output as the replacement.
                result.isInvalid = isInvalidTimestamp(result.days, result.milliseconds)
                return result
            }
        }
    }
}
