/*
 * Billing list filter settings, rendered as a one-line label.
 */
package com.obrelio.hotel

data class BillingFilters(
    val status: String = "pending",
    val room: Long = 0,
    val stay: String = "",
) {
    /**
     * Status "pending", room 12 and blank stay give "Pending • Room 12"; room 0 and a blank stay
     * are left out.
     */
    val label: String
        get() = buildString {
            append(if (status == "all") "All charges" else status.replaceFirstChar(Char::uppercaseChar))
            if (room > 0) append(" • Room $room")
            if (stay.isNotBlank()) append(" • ").append(stay)
        }
}
