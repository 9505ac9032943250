/*
 * Treats a LocalDateTime as UTC wall-clock time to get Unix epoch seconds, and tests membership in
 * a range that includes both ends.
 */
package com.telnonex.scd.extensions

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

fun LocalDateTime.toUnixEpochUTCTimestamp(): Long = ZonedDateTime.of(this, ZoneId.of("UTC")).toEpochSecond()

fun LocalDateTime.isBetween(startDate: LocalDateTime, endDate: LocalDateTime): Boolean {
    return (this.isEqual(startDate) || this.isAfter(startDate)) && (this.isEqual(endDate) || this.isBefore(endDate))
}
