/*
 * Loads one page of billing records for a status, room and stay filter set and stores it in the
 * shared state. While the request runs, the filters are kept as pending. A follow-up page appends
 * to the stored records only when the filters equal the last loaded ones.
 */
package com.obrelio.hotel

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal suspend fun StaffModel.loadBillingPage(status:String, room:Long, stay:String, more:Boolean) {
    val filters = BillingFilters(status, room, stay)
    mutable.update { it.copy(pendingBillingFilters = filters) }
    try {
        // Continue from the stored offset only when paging through the same filters
        val useCursor = more && mutable.value.billingFilters == filters
        // When useCursor is false, offset "0" is sent and the whole billing object is replaced, so
        // changed filters never mix with old records.
        val response = api.get(
            "hotel_native_billing",
            mapOf(
                "status" to filters.status,
                "tableId" to filters.room.toString(),
                "offset" to if (useCursor) number(mutable.value.billing, "nextOffset").toString() else "0",
                "stayKey" to filters.stay
            )
        )
        mutable.update {
            it.copy(
                billingFilters = filters,
                loadedPages = it.loadedPages + "Billing",
                billing = if (useCursor) {
                    // Records are unique per source type and source id
                    JsonObject(
                        response + ("records" to JsonArray(
                            (rows(it.billing, "records") + rows(response, "records"))
                                .distinctBy { record -> text(record, "source_type") + text(record, "source_id") }
                        ))
                    )
                } else response
            )
        }
    } finally {
        // This runs in finally, so the pending mark is cleared even when api.get throws.
        mutable.update { it.copy(pendingBillingFilters = null) }
    }
}
