/*
 * Builds a JSON summary of a service request for sharing, taken from a task and a property
 * snapshot. It also recognises the server errors that mean no summary route exists. The summary
 * covers only the request: billing is marked as not recorded, and the guest, items and audit
 * fields are left empty.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun serviceRequestSummary(task: JsonObject, sourceId: Long, alertId: Long, snapshot: JsonObject): JsonObject {
    // Throws IllegalArgumentException with this message unless the task's id, source id and source
    // type all match the caller's expectation.
    require(task.number("id") == alertId && task.number("source_id") == sourceId && task.text("source_type") == "service") { "The request changed. Open its latest details before sharing." }
    val property = snapshot.obj("property")
    val capabilities = snapshot.obj("capabilities")
    return buildJsonObject {
        put("kind", "service"); put("sourceId", sourceId); put("fallbackAlertId", alertId)
        put("summaryMode", "request_only"); put("title", "Service Request Summary")
        put("hotel", property.text("name")); put("room", task.text("room_number")); put("reference", sourceId.toString())
        put("service", task.text("request_type")); put("status", task.text("state"))
        put("billingStatus", "not_recorded")
        put("billingNotice", "Saved charges are unavailable on this server. This request summary does not confirm a charge, payment or PMS entry.")
        // The offset falls back to +05:30, the same default hotelClock uses.
        put("utcOffset", capabilities.text("utcOffset", "+05:30")); put("timeZone", capabilities.text("timeZone"))
        // All privacy flags are false and the guest object stays empty.
        put("containsGuest", false); put("requiresPrivacyReview", false); put("privacyAllowed", false)
        put("guest", buildJsonObject {})
        put("items", buildJsonArray {})
        put("audit", buildJsonArray {})
        // Adds only non-blank timestamps, in lifecycle order. A task with just created_at and
        // completed_at gives two entries.
        put("timeline", buildJsonArray { listOf("Requested at" to "created_at", "Accepted at" to "accepted_at", "Work started" to "started_at", "Completed at" to "completed_at").forEach { (label, key) -> task.text(key).takeIf(String::isNotBlank)?.let { add(buildJsonObject { put("label", label); put("value", it) }) } } })
    }
}

/**
 * True for a 404 whose trimmed message equals "Unknown native action" in any case, or for a 409
 * with code NO_CHARGEABLE_SUMMARY.
 */
fun missingSummaryRoute(error: ApiFailure): Boolean =
    (error.status == 404 && error.message.orEmpty().trim().equals("Unknown native action", ignoreCase = true)) ||
        (error.status == 409 && error.code == "NO_CHARGEABLE_SUMMARY")
