/*
 * Holds a hotel's UTC offset, which defaults to +05:30, and a time-zone string.
 */
package com.obrelio.hotel

data class HotelClock(
    val offset: String = "+05:30",
    val timeZone: String = ""
)
