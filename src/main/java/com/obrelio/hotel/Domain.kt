/*
 * Turns the loosely typed JSON carried by tasks into typed values, then derives the rules and text
 * that staff screens show. Server timestamps without a zone are read with a supplied UTC offset,
 * and they feed response countdowns, completion times, deadline ordering and date display.
 * forStaff computes permission to act and stores it as a "canAct" key on a copied raw object.
 * forAvailability can then force that key to false for pending tasks when the user is offline. The
 * remaining helpers build status and stage labels, food option summaries and the spoken
 * new-request announcement.
 */
package com.obrelio.hotel

import kotlin.time.Instant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Missing keys, non-primitive values and JSON null all give the fallback, so callers never receive
 * null.
 */
internal fun JsonObject.text(key: String, fallback: String = ""): String =
    (get(key) as? JsonPrimitive)?.contentOrNull ?: fallback
/**
 * Any text that is not an integer becomes 0, including a decimal such as "12.5" or a missing key,
 * and forStaff treats 0 as no staff.
 */
internal fun JsonObject.number(key: String): Long = text(key).toLongOrNull() ?: 0L
internal fun JsonObject.obj(key: String): JsonObject = get(key) as? JsonObject ?: JsonObject(emptyMap())
/**
 * Array entries that are not objects are dropped; a missing key gives an empty list.
 */
internal fun JsonObject.rows(key: String) = (get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
/**
 * These plain-function forms have the same JVM signatures as the extensions above, so the JvmName
 * annotations are needed to keep them from clashing.
 */
@JvmName("textOf") internal fun text(o: JsonObject, k: String, fallback: String = ""): String = o.text(k, fallback)
@JvmName("numberOf") internal fun number(o: JsonObject, k: String): Long = o.number(k)
@JvmName("objOf") internal fun obj(o: JsonObject, k: String): JsonObject = o.obj(k)
@JvmName("rowsOf") internal fun rows(o: JsonObject, k: String): List<JsonObject> = o.rows(k)
internal fun arr(o: JsonObject?, k: String): JsonArray = o?.get(k) as? JsonArray ?: JsonArray(emptyList())

/**
 * A 19-character value is a bare "YYYY-MM-DD hh:mm:ss" with no zone, so the offset is appended
 * before parsing. Any parse failure returns null instead of throwing.
 */
internal fun serverDateMillis(value: String, utcOffset: String = "+05:30"): Long? = try {
    val normalized = value.replace(' ', 'T')
    (if (normalized.length == 19) "$normalized$utcOffset" else normalized).let(Instant::parse).toEpochMilliseconds()
} catch (_: Exception) {
    null
}
@JvmName("serverDateMillisOf") internal fun String.serverDateMillis(offset: String): Long? = serverDateMillis(this, offset)

/**
 * Gives seconds left to respond, or null for expired and L2-escalated tasks. L1-escalated tasks
 * count toward the escalation time plus l2Delay seconds instead of the server deadline.
 */
internal fun Task.responseSeconds(now: Long, offset: String = "+05:30", l2Delay: Long = 30L): Long? {
    val deadline = when (state) {
        "expired", "escalated_l2" -> null
        "escalated_l1" -> serverDateMillis(raw.text("l1_escalated_at"), offset)?.plus(l2Delay * 1000)
        else -> serverDateMillis(raw.text("deadline_at"), offset)
    }
    // Adding 999 before dividing rounds up, so 1 ms left gives 1 and 1001 ms gives 2. A deadline
    // already past gives 0.
    return deadline?.let { ((it - now + 999) / 1000).coerceAtLeast(0) }
}

internal fun Task.completionMinutes(offset: String = "+05:30"): Long? {
    val start = serverDateMillis(raw.text("created_at"), offset) ?: return null
    val end = serverDateMillis(raw.text("completed_at"), offset) ?: return null
    // Minutes are truncated. Null is returned if either timestamp fails to parse or if the end is
    // earlier than the start.
    return if (end >= start) (end - start) / 60_000 else null
}

/**
 * Unlisted states are prettified, so "on_hold" becomes "On hold".
 */
internal val Task.statusLabel
    get() = when(state){"pending"->"Needs response";"in_progress"->"In progress";"escalated_l1"->"Escalated · L1";"escalated_l2"->"Escalated · L2";"expired"->"Reception attention";else->state.replace('_',' ').replaceFirstChar(Char::uppercase)}

/** Trimmed input passes only when a local part, an @ and a dotted domain are present. */
internal fun validWorkEmail(value: String) = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(value.trim())

/** Escalated L1 tasks count from the escalation time plus the delay; all others use their server deadline. */
internal fun Task.effectiveDeadline(offset: String, delay: Long): Long? = if (state == "escalated_l1") serverDateMillis(raw.text("l1_escalated_at"), offset)?.plus(delay * 1000) else serverDateMillis(raw.text("deadline_at"), offset)

/**
 * Rank 0 is a pending task with actions, rank 1 is an active task with actions, and everything
 * else is rank 2.
 */
private fun Task.taskRank() = when {
    pending && actions.isNotEmpty() -> 0
    active && actions.isNotEmpty() -> 1
    else -> 2
}

/**
 * Tasks sort by rank, then urgent first, then earliest effective deadline with unparsable
 * deadlines last, then id to break ties.
 */
internal fun orderTasks(tasks: List<Task>, offset: String, delay: Long) = tasks.sortedWith(
    compareBy<Task>{it.taskRank()}.thenByDescending{it.urgent}
        .thenBy{it.effectiveDeadline(offset,delay) ?: Long.MAX_VALUE}.thenBy{it.id}
)

/**
 * An existing "canAct" key is kept as is, so repeated calls return the first result.
 */
internal fun Task.forStaff(staffId: Long): Task {
    if (raw.containsKey("canAct")) return this
    val unanswered = state in setOf("escalated_l1","escalated_l2")
    // Escalated tasks are checked against the escalation recipient rather than the assigned staff.
    val targetField = if (unanswered) "escalated_to_staff_id" else "staff_id"
    val recipient = raw.number(targetField)
    val handler = raw.number("accepted_by_staff_id")
    // A recipient of 0, meaning missing or unparsable, leaves the task open to any staff member.
    val assignedFieldHasNoOtherStaff = recipient == 0L || recipient == staffId
    val canAct = state != "expired" && when {
        pending -> assignedFieldHasNoOtherStaff
        // Once a staff member has accepted, only that staff member may act.
        active -> if (handler > 0L) handler == staffId else assignedFieldHasNoOtherStaff
        else -> false
    }
    // The new Task is built from a copied map with "canAct" added; the original raw object is left
    // as it was.
    return Task(JsonObject(raw + ("canAct" to JsonPrimitive(canAct))))
}

// Collects readable option labels from arrays, from objects (by label key or nested option lists)
// and from non-blank string values.
private val optionLabelKeys = listOf("name", "label", "option_name", "option", "value")
private val nestedOptionKeys = setOf("options", "selections", "modifiers")
/**
 * An object with a non-blank label key yields only that label, and its nested lists are then
 * ignored. Only string primitives count, so numbers, booleans and JSON null give nothing.
 */
private fun JsonElement.optionLabels(): List<String> = when (this) {
    is JsonArray -> flatMap { it.optionLabels() }
    is JsonObject -> optionLabelKeys.firstNotNullOfOrNull { key -> text(key).takeIf { it.isNotBlank() } }
        ?.let(::listOf)
        ?: filterKeys { it in nestedOptionKeys }.values.flatMap { it.optionLabels() }
    is JsonPrimitive -> contentOrNull?.takeIf { isString && it.isNotBlank() }.orEmpty().let { if (it.isBlank()) emptyList() else listOf(it) }
}

/**
 * Duplicate labels collapse, so [{"name":"Cheese"},"Spicy","Spicy"] gives "Cheese · Spicy".
 * Malformed JSON gives an empty string.
 */
internal fun orderItemOptions(raw: String) = try {
    Json.parseToJsonElement(raw).optionLabels().distinct().joinToString(" · ")
} catch (_: Exception) {
    ""
}

/** Formats H:MM or H:MM:SS clock text as hh:mm:ss AM/PM; anything else is returned unchanged. */
internal fun displayClock(value: String): String {
    // "9:05" becomes "09:05:00 AM" and "13:30:15" becomes "01:30:15 PM".
    val match = Regex("^(\\d{1,2}):(\\d{2})(?::(\\d{2}))?$").matchEntire(value.trim()) ?: return value
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    val second = match.groupValues[3].ifBlank { "00" }.toInt()
    // Out-of-range text such as "25:00" is returned unchanged.
    if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return value
    val suffix = if (hour < 12) "AM" else "PM"
    // Hours 0 and 12 both map to 12, so midnight shows as 12 AM and noon as 12 PM.
    val hour12 = (hour % 12).let { if (it == 0) 12 else it }
    return "${hour12.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}:${second.toString().padStart(2, '0')} $suffix"
}

/** Renders date or date-time text as DD/MM/YYYY · hh:mm:ss AM/PM, converting zoned timestamps to the hotel's zone. */
internal fun displayTimestamp(value: String, offset: String = "+05:30", timeZone: String = ""): String {
    val raw = value.trim()
    if (raw.isBlank()) return ""
    // A bare date is only reordered into day/month/year, with no time part.
    if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(raw)) return "${raw.takeLast(2)}/${raw.substring(5, 7)}/${raw.take(4)}"
    // Only text ending in Z or a ±hh:mm or ±hhmm offset is converted to the zone chosen by
    // hotelZone. If that conversion fails the raw text is kept, and all other text is assumed to
    // be local already.
    val local = if (Regex("(?:Z|[+-]\\d{2}:?\\d{2})$", RegexOption.IGNORE_CASE).containsMatchIn(raw)) {
        runCatching { Instant.parse(raw.replace(' ', 'T')).toLocalDateTime(hotelZone(offset, timeZone)).toString().replace('T', ' ') }.getOrDefault(raw)
    } else raw.replace('T', ' ')
    // Text that is not shaped like a date-time falls back to clock formatting, which returns it
    // unchanged if it is not a clock either.
    val match = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{1,2}:\\d{2}(?::\\d{2})?).*$").matchEntire(local) ?: return displayClock(raw)
    val (year, month, day, time) = match.destructured
    return "$day/$month/$year · ${displayClock(time)}"
}

/**
 * Unlike forStaff, this overwrites any existing "canAct". Offline pending tasks are blocked, and
 * all other tasks pass through untouched.
 */
internal fun Task.forAvailability(online: Boolean) =
    if (online || !pending) this else Task(JsonObject(raw + ("canAct" to JsonPrimitive(false))))

/**
 * The op must match the first element of one of the actions. Declining also needs a non-blank
 * reason.
 */
internal fun Task.allowsConfirmation(op: String, reason: String = "") =
    actions.any { it.first == op } && (op != "decline" || reason.isNotBlank())

/**
 * Branch order matters: completed and cancelled win over the food stages. An order that is out for
 * delivery and also marked ready shows the delivery step.
 */
internal val Task.stageDescription: String get() = when {
    state == "completed" -> "Request fulfilled"
    state == "cancelled" -> "No further action needed"
    isFood && raw.text("delivery_status") == "out_for_delivery" -> "Deliver to the room, then confirm"
    isFood && raw.text("order_status") == "ready" -> "Ready for room delivery"
    isFood && active -> "Prepare the order, then mark it ready"
    state == "accepted" -> "You accepted this. Start when you reach the room."
    state == "in_progress" -> "Complete only after the guest is helped"
    pending && actions.isNotEmpty() -> "Accept and share your estimated arrival"
    else -> "View the latest assignment details"
}

/**
 * Truncates to whole seconds and clamps negatives to 0:00. Minutes never wrap into hours, so
 * 125000 gives "2:05" and 3600000 gives "60:00".
 */
internal fun elapsedClock(millis: Long): String {
    val safe = (millis / 1_000).coerceAtLeast(0)
    return "${safe / 60}:${(safe % 60).toString().padStart(2, '0')}"
}

/**
 * Pending food tasks show the general status label before any delivery or order field is checked.
 */
internal val Task.foodPhaseLabel get() = when {
    state == "completed" -> "Delivered"
    state == "cancelled" -> "Cancelled"
    pending -> statusLabel
    raw.text("delivery_status") == "out_for_delivery" -> "On the way"
    raw.text("order_status") == "ready" -> "Ready"
    active -> "Preparing"
    else -> statusLabel
}

/** Builds the spoken announcement for a new request in English or Hindi. */
internal fun requestAnnouncement(room: String, category: String, sourceType: String, language: String): String {
    // The room text is limited to letters, digits, spaces and hyphens and capped at 60 characters
    // before it is spoken.
    val safeRoom = room.filter { it.isLetterOrDigit() || it == ' ' || it == '-' }.take(60)
    val isOrder = sourceType == "order"
    val serviceEnglish = when (category) {"housekeeping" -> "housekeeping request"; "laundry" -> "laundry request"; "frontdesk" -> "front desk request"; "maintenance" -> "maintenance request"; else -> "service request"}
    val englishType = if (isOrder) "food order" else serviceEnglish
    // Any language other than hindi or hinglish gets English. A blank room drops the "from Room"
    // phrase.
    if (language !in setOf("hindi", "hinglish")) return if (safeRoom.isBlank()) "New $englishType received. Open RoomBell to respond." else "New $englishType received from Room $safeRoom. Open RoomBell to respond."
    // "frontdesk" has no Hindi case, so it falls through to the generic service request.
    val hindiType = if (isOrder) "खाने का ऑर्डर" else when (category) {
        "housekeeping" -> "हाउसकीपिंग की रिक्वेस्ट"
        "laundry" -> "लॉन्ड्री की रिक्वेस्ट"
        "maintenance" -> "मेंटेनेंस की रिक्वेस्ट"
        else -> "सर्विस रिक्वेस्ट"
    }
    return if (safeRoom.isBlank()) "नई $hindiType आई है। कृपया ऐप खोलें।" else "रूम $safeRoom से नई $hindiType आई है। कृपया ऐप खोलें।"
}
