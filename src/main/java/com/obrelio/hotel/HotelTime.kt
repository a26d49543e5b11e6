/*
 * Works out the hotel's local calendar date and time zone from a capabilities JSON object, falling
 * back to a fixed +05:30 zone when nothing usable is given. hotelClock reads the offset and zone
 * names from that object, and hotelZone turns the resulting pair into a TimeZone. hotelToday and
 * hotelEventDate use both to turn device or server timestamps into hotel dates. calendarRange and
 * calendarChoose work with those date strings for picking a span of days.
 */
package com.obrelio.hotel

import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject

val LocalHotelClock = staticCompositionLocalOf { HotelClock() }
val LocalReducedMotion = staticCompositionLocalOf { false }

/**
 * Tries the named zone first, then the offset as "UTC"+offset with "Z" mapped to plain UTC, then
 * +05:30, so a zone id that fails to parse never throws.
 */
fun hotelZone(offset: String, timeZone: String = ""): TimeZone =
    runCatching { TimeZone.of(timeZone) }.getOrNull()
        ?: runCatching { TimeZone.of(if (offset == "Z") "UTC" else "UTC$offset") }.getOrNull()
        ?: TimeZone.of("UTC+05:30")

fun hotelClock(caps: JsonObject): HotelClock = HotelClock(
    offset = caps.text("utcOffset").ifBlank { "+05:30" },
    timeZone = caps.text("timeZone", caps.text("timezone")),
)

/**
 * Without a parseable "today" this returns the device clock's date in the hotel zone.
 */
fun hotelToday(epochMillis: Long, caps: JsonObject): String {
    val supplied = runCatching { LocalDate.parse(caps.text("today")) }.getOrNull()
    val clock = hotelClock(caps)
    val zone = hotelZone(clock.offset, clock.timeZone)
    val current = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zone).date
    if (supplied == null) return current.toString()
    // Shift the server-supplied date by the days elapsed since the server time was sampled.
    val serverAt = serverDateMillis(caps.text("serverTime"), clock.offset)
    val serverDate = serverAt?.let { Instant.fromEpochMilliseconds(it).toLocalDateTime(zone).date }
    // If serverTime falls two hotel days before the device date, the supplied date moves forward
    // two days. A device clock that is behind gives a negative shift.
    return if (serverDate == null) supplied.toString() else supplied.plus(DatePeriod(days = serverDate.daysUntil(current))).toString()
}

/**
 * Gives inclusive bounds ending on today: days=7 starts six days earlier, and days=1 gives the
 * same date twice.
 */
fun calendarRange(today: String, days: Int): Pair<String, String> {
    val end = LocalDate.parse(today)
    return end.minus(DatePeriod(days = days - 1)).toString() to end.toString()
}

/**
 * A tap on or after the start completes the range, even on the start itself. Any other tap starts
 * a new range with no end.
 */
fun calendarChoose(start: LocalDate?, choosingEnd: Boolean, date: LocalDate): Pair<LocalDate, LocalDate?> =
    if (!choosingEnd || start == null || date < start) date to null else start to date

fun hotelEventDate(value: String, clock: HotelClock): String {
    val raw = value.trim()
    if (raw.length == 10 && runCatching { LocalDate.parse(raw) }.isSuccess) return raw
    serverDateMillis(raw, clock.offset)?.let { millis ->
        return Instant.fromEpochMilliseconds(millis).toLocalDateTime(hotelZone(clock.offset, clock.timeZone)).date.toString()
    }
    // Neither a plain date nor a parsable timestamp, so the first ten characters are returned
    // unchecked.
    return raw.take(10)
}
