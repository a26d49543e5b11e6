/*
 * Turns raw status codes, durations, decimal amounts and JSON order summaries into display labels
 * and plain text. Amounts are kept as integer minor units plus a digit count (0 to 3), so
 * minorAmount parses input and amountLabel formats it back without floating point. summarySections
 * reads one summary JsonObject and builds ordered label/value rows from the other helpers. Rows
 * with blank values are dropped, and summaryText prints the rows between a header line and a
 * footer.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Codes not listed fall through to a generic form: underscores become spaces and the first letter
 * is capitalised, so "on_hold" becomes "On hold".
 */
internal fun fulfillmentLabel(value: String): String = when (value) {
    "pending" -> "Needs response"
    "accepted" -> "Accepted"
    "preparing" -> "In progress"
    "in_progress" -> "In progress"
    "ready" -> "Ready"
    "served" -> "Served"
    "out_for_delivery" -> "On the way"
    "delivered" -> "Delivered"
    "completed" -> "Completed"
    "resolved" -> "Completed"
    "rejected" -> "Cancelled"
    "cancelled" -> "Cancelled"
    else -> value.replace('_',' ').replaceFirstChar { it.uppercase() }
}

/** Formats a seconds value as seconds, or as minutes plus remaining seconds. */
internal fun durationLabel(value: String): String {
    // Non-numeric, NaN, infinite and negative inputs all give "Unavailable".
    val elapsed = value.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: return "Unavailable"
    // Fractions are truncated, not rounded: "125.9" becomes 125, which yields "2 min 5 sec", while
    // "120" yields just "2 min".
    val totalSeconds = elapsed.toLong()
    if (totalSeconds < 60) return "$totalSeconds sec"
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "$minutes min${if (seconds == 0L) "" else " $seconds sec"}"
}

/** Parses a positive decimal string into integer minor units without using floating point. */
internal fun minorAmount(input: String, digits: Int): Long? {
    // The digit count must stay within 0..3 because it indexes the four-entry exponent list below.
    if (digits !in 0..3) return null
    val value = input.trim()
    // The regex caps the fraction at `digits` places, so the later padEnd only ever lengthens the
    // fraction and never cuts it off.
    val pattern = if (digits == 0) Regex("[0-9]{1,10}") else Regex("[0-9]{1,10}(\\.[0-9]{1,$digits})?")
    if (!pattern.matches(value)) return null
    val whole = value.substringBefore('.').toLongOrNull() ?: return null
    // Worked example with digits 2: "12.5" splits into whole 12 and fraction "5". Padding gives
    // "50", so the result is 12*100+50 = 1250.
    val fraction = if (value.contains('.')) value.substringAfter('.').padEnd(digits,'0').toLongOrNull() ?: 0L else 0L
    val exponent = listOf(1L,10L,100L,1000L)[digits]
    // Zero and anything above Int.MAX_VALUE give null. Ten whole digits times 1000 still fits in a
    // Long, so the check runs before any overflow.
    return (whole * exponent + fraction).takeIf { it in 1..Int.MAX_VALUE.toLong() }
}

/**
 * Formats minor units with integer division and remainder. For example, 1250 with digits 2 gives
 * "<currency> 12.50", and 5 gives "<currency> 0.05" through padStart.
 */
internal fun amountLabel(minor: Long, currency: String, digits: Int = 2): String {
    if (digits !in 0..3 || currency.isBlank()) return "Amount unavailable"
    val exponent = listOf(1L,10L,100L,1000L)[digits]
    return "$currency ${minor / exponent}" + if (digits == 0) "" else "." + (minor % exponent).toString().padStart(digits,'0')
}

/**
 * Any disposition code not listed maps to the review-required label.
 */
internal fun dispositionLabel(value: String): String = when (value) {
    "pms" -> "Send to reception / PMS pending"
    "provider" -> "Paid directly to provider"
    "free" -> "Complimentary"
    "settled" -> "Already settled"
    "cancelled" -> "Cancelled"
    else -> "Reception review required"
}

internal fun billingLabel(value: String): String = when (value) {
    "connector_managed" -> "Managed by existing PMS connector"
    "billed" -> "Manually confirmed in PMS"
    "pending" -> "Pending PMS entry"
    "cancelled" -> "Cancelled"
    "not_applicable" -> "PMS not applicable"
    else -> "Not recorded"
}

/**
 * Reads the "permissions" array inside the "access" object. A missing object or array gives no
 * permissions, so the result is false.
 */
internal fun JsonObject.allowed(permission: String): Boolean = permission in obj("access").rowsOfStrings("permissions")
/**
 * Non-primitive entries and JSON nulls are dropped, because contentOrNull is null for JsonNull.
 */
internal fun JsonObject.rowsOfStrings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

/** Local timing breakdown with response and total fulfillment durations. */
internal fun Task.timingLines(offset: String, timeZone: String = ""): List<Pair<String,String>> {
    // A timestamp row is added only when its raw field is non-blank. The rows keep this fixed
    // order, whatever order the fields appear in.
    val entries = listOf("Received" to "created_at","Notification posted (server observation)" to "notification_posted_at","Accepted" to "accepted_at","Work started" to "started_at","Completed" to "completed_at")
        .mapNotNull { (label, key) -> raw.text(key).takeIf { it.isNotBlank() }?.let { label to displayTimestamp(it, offset, timeZone) } }.toMutableList()
    val received = raw.text("created_at").serverDateMillis(offset)
    val accepted = raw.text("accepted_at").serverDateMillis(offset)
    val completed = raw.text("completed_at").serverDateMillis(offset)
    // A duration is added only when both timestamps parse and the later one is not before
    // "created_at". Missing or out-of-order times therefore add no duration row.
    if (received != null && accepted != null && accepted >= received) entries += "Response time" to elapsedClock(accepted - received)
    if (received != null && completed != null && completed >= received) entries += "Total fulfillment" to elapsedClock(completed - received)
    return entries
}

/** Labelled summary rows; rows with blank values are dropped. */
internal fun summarySections(summary: JsonObject): List<Pair<String,String>> {
    // Rows appear in the order they are appended here, which is also the order summaryText prints
    // them.
    val sections = mutableListOf<Pair<String,String>>()
    // These rows are added even when blank; the final filter removes the empty ones.
    sections += "Hotel" to summary.text("hotel")
    sections += "Room" to summary.text("room")
    sections += "Reference" to summary.text("reference")
    if (summary.text("timeZone").isNotBlank()) sections += "Time zone" to summary.text("timeZone")
    if (summary.text("billingNotice").isNotBlank()) sections += "Billing review required" to summary.text("billingNotice")
    // The earlier recorded charge is shown only when "sourceChanged" reads exactly "true" and the
    // amount is a non-null primitive.
    if (summary.text("sourceChanged") == "true" && summary["recordedChargeMinor"] is JsonPrimitive && summary["recordedChargeMinor"] != JsonNull)
        sections += "Previously recorded amount" to amountLabel(summary.number("recordedChargeMinor"), summary.text("currency"), summary.number("minorDigits").toInt())
    if (summary.text("service").isNotBlank()) sections += "Service" to summary.text("service")
    // The "name" key is labelled as the guest name, and every other key in the guest object is
    // labelled as the mobile number.
    summary.obj("guest").forEach { (key, value) -> sections += (if (key == "name") "Guest name" else "Guest mobile") to value.jsonPrimitive.content }
    val currency = summary.text("currency"); val digits = summary.number("minorDigits").toInt()
    summary.rows("items").forEach { item ->
        val quantity = item.number("quantity"); val unit = item.number("unit_price_paise")
        sections += item.text("item_name") to "$quantity × ${amountLabel(unit,currency,digits)} = ${amountLabel(quantity * unit,currency,digits)}"
        if (item.text("instruction").isNotBlank()) sections += "Instructions" to item.text("instruction")
    }
    // Each of these amounts is shown only when present as a non-null primitive.
    listOf("subtotalMinor" to "Subtotal", "discountMinor" to "Discount", "taxMinor" to "Tax").forEach { (key,label) ->
        if (summary.get(key) is JsonPrimitive && summary.get(key) != JsonNull) sections += label to amountLabel(summary.number(key), currency, digits)
    }
    if (summary["totalMinor"] != null && summary["totalMinor"] != JsonNull) sections += "Total" to amountLabel(summary.number("totalMinor"), currency, digits)
    // Timeline rows are shown in array order, with the offset defaulting to "+05:30" when
    // "utcOffset" is absent.
    summary.rows("timeline").forEach { sections += it.text("label") to displayTimestamp(it.text("value"), summary.text("utcOffset","+05:30"), summary.text("timeZone")) }
    // Maps labels to values for the duration lookups below. With duplicate labels, associate keeps
    // the last value.
    val lifecycle = summary.rows("timeline").associate { it.text("label") to it.text("value") }
    val requested = lifecycle["Requested at"].orEmpty().serverDateMillis(summary.text("utcOffset","+05:30"))
    val accepted = lifecycle["Accepted at"].orEmpty().serverDateMillis(summary.text("utcOffset","+05:30"))
    val completed = lifecycle["Completed at"].orEmpty().serverDateMillis(summary.text("utcOffset","+05:30"))
    if (requested != null && accepted != null && accepted >= requested) sections += "Response time" to elapsedClock(accepted - requested)
    if (requested != null && completed != null && completed >= requested) sections += "Total fulfillment" to elapsedClock(completed - requested)
    sections += "Fulfillment" to fulfillmentLabel(summary.text("status"))
    sections += "Billing disposition" to dispositionLabel(summary.text("disposition"))
    sections += "PMS status" to billingLabel(summary.text("billingStatus"))
    if (summary.text("connectorStatus").isNotBlank()) sections += "Existing connector status" to summary.text("connectorStatus")
    if (summary.text("pmsReference").isNotBlank()) sections += "PMS reference" to summary.text("pmsReference")
    if (summary.text("billedAt").isNotBlank()) sections += "Confirmed at" to displayTimestamp(summary.text("billedAt"), summary.text("utcOffset","+05:30"), summary.text("timeZone"))
    sections += "Stay check" to summary.text("stayNotice")
    // Removes every row whose value is blank, including the fixed rows added unconditionally
    // above.
    return sections.filter { it.second.isNotBlank() }
}

/**
 * Writes a title line, one "label: value" line per row, and then two footer lines. The final line
 * has no trailing newline.
 */
internal fun summaryText(summary: JsonObject): String = buildString {
    appendLine("ObreLio · ${summary.text("title")}")
    summarySections(summary).forEach { (label, value) -> appendLine("$label: $value") }
    appendLine("Generated by ObreLio")
    append("This document is a summary, not a tax invoice. External PMS entry is manual.")
}
