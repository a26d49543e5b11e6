package com.obrelio.hotel

/**
 * Every field has a default, so BillingFilters() alone gives status "pending".
 */
data class BillingFilters(
    val status: String = "pending",
    val room: Long = 0,
    val stay: String = "",
)
