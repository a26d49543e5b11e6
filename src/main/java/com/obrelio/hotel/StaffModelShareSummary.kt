/*
 * Checks the export format, rebuilds a fresh summary from the kind, source, guest flag and
 * fallback alert id, then hands it to the share launcher; the rebuild runs before the launcher
 * check.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonObject

internal suspend fun StaffModel.shareSummaryExport(
    format: String,
    summary: JsonObject,
) {
    require(format in setOf("png", "pdf", "text", "whatsapp")) {
        "Unsupported summary format"
    }
    val kind = summary.text("kind")
    val sourceId = summary.number("sourceId")
    // Only the exact text true sets the guest flag.
    val shouldContainGuest = summary.text("containsGuest") == "true"
    val fallbackAlertId = summary.number("fallbackAlertId")
    val freshSummary = freshSummary(kind, sourceId, shouldContainGuest, fallbackAlertId)
    val share = shareLauncher
        ?: error("Summary export is available in the Android app.")
    share(freshSummary, format)
}
