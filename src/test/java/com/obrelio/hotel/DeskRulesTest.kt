/*
 * Checks the pure rules that the desk, history and billing pages use, working on Task objects
 * built from JSON. It covers who may act on a task and which actions it offers, how tasks are
 * ordered, how server timestamps are read in the hotel's UTC offset, how the hotel's current date
 * and calendar ranges are worked out, and how amounts, timing lines and billing summaries are
 * formatted. Each test builds its input with the local task helper and compares the result against
 * literal expected values.
 */
package com.obrelio.hotel

import java.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules in Domain.kt, HotelTime.kt and Billing.kt that the desk, history and billing pages rest on. */
class DeskRulesTest {
    /**
     * Builds a Task whose JSON always starts with id 1 and the given state. Numbers become numeric
     * primitives and every other value becomes its string form. Because map plus list replaces
     * existing keys, an extra "id" or "state" pair overrides the default.
     */
    private fun task(state: String, vararg fields: Pair<String, Any>) = Task(JsonObject(mapOf("id" to JsonPrimitive(1), "state" to JsonPrimitive(state)) +
        fields.map { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) }))
    /**
     * canAct comes back as text, so the assertions compare it with the strings "true" and "false".
     */
    private fun Task.canAct() = raw.text("canAct")
    /**
     * Keeps only the first component of each action, the operation key that the assertions name.
     */
    private fun Task.ops() = actions.map { it.first }
    /**
     * 10:00 in the hotel at offset +05:30 is 04:30 UTC. The time assertions below use this as
     * their reference instant in milliseconds.
     */
    private val ten = Instant.parse("2025-01-01T04:30:00Z").toEpochMilli() // 10:00 at +05:30

    @Test
    fun whoMayActAndWhatComesNext() {
        // The assigned staff member may act on a pending task. Once the task is escalated, only
        // escalated_to_staff_id may act. An accepted or expired task is closed to the original
        // assignee.
        assertEquals("true", task("pending", "staff_id" to 7).forStaff(7).canAct())
        assertEquals("false", task("pending", "staff_id" to 7).forStaff(8).canAct())
        assertEquals("true", task("escalated_l1", "staff_id" to 7, "escalated_to_staff_id" to 9).forStaff(9).canAct())
        assertEquals("false", task("escalated_l1", "staff_id" to 7, "escalated_to_staff_id" to 9).forStaff(7).canAct())
        assertEquals("false", task("accepted", "staff_id" to 8, "accepted_by_staff_id" to 7).forStaff(8).canAct())
        assertEquals("false", task("expired", "staff_id" to 7).forStaff(7).canAct())
        assertEquals("false", task("pending", "canAct" to "false").forStaff(7).canAct())
        // Going unavailable takes away the right to act on a pending task. An accepted task comes
        // back as the very same instance.
        assertEquals("false", task("pending").forAvailability(false).canAct())
        task("accepted").let { assertSame(it, it.forAvailability(false)) }

        // A task that can't be acted on offers no actions. Escalated tasks offer accept and
        // decline, and the service chain runs accepted to start, then in_progress to complete.
        assertEquals(emptyList<String>(), task("pending", "canAct" to "false").ops())
        assertEquals(listOf("accept", "decline"), task("escalated_l2").ops())
        assertEquals(listOf("start"), task("accepted").ops())
        assertEquals(listOf("complete"), task("in_progress").ops())
        // Orders follow their own chain, driven by order_status and delivery_status: an accepted
        // order offers ready, a ready order in progress offers dispatch, and one out for delivery
        // offers deliver.
        assertEquals(listOf("ready"), task("accepted", "source_type" to "order").ops())
        assertEquals(listOf("dispatch"), task("in_progress", "source_type" to "order", "order_status" to "ready").ops())
        assertEquals(listOf("deliver"), task("in_progress", "source_type" to "order", "order_status" to "ready", "delivery_status" to "out_for_delivery").ops())
        // A decline needs a reason that isn't blank, and whitespace alone counts as blank.
        assertFalse(task("pending").allowsConfirmation("decline", " "))
        assertTrue(task("pending").allowsConfirmation("decline", "Need a second pair of hands"))

        // Same as task but with its own id, so the sorted result can be checked by id.
        fun t(id: Int, state: String, vararg fields: Pair<String, Any>) = Task(JsonObject(task(state, *fields).raw + ("id" to JsonPrimitive(id))))
        // With offset +05:30, the urgent task comes first. Pending tasks with deadlines follow,
        // earliest first (10:01 before 10:05), then the pending task with no deadline, then the
        // accepted one, then the completed one.
        val sorted = orderTasks(listOf(t(1, "completed"), t(2, "accepted"), t(3, "pending"), t(4, "pending", "deadline_at" to "2025-01-01 10:05:00"),
            t(5, "pending", "deadline_at" to "2025-01-01 10:01:00"), t(6, "pending", "request_priority" to "urgent")), "+05:30", 30)
        assertEquals(listOf(6L, 5L, 4L, 3L, 2L, 1L), sorted.map { it.id })
    }

    @Test
    fun serverTimesReadInTheHotelOffset() {
        // A bare server time is read in the offset it is given, while an ISO instant ending in Z
        // needs no offset. Both land on the reference instant.
        assertEquals(ten, serverDateMillis("2025-01-01 10:00:00", "+05:30"))
        assertEquals(ten, serverDateMillis("2025-01-01T04:30:00Z"))
        // Text that isn't a timestamp gives null rather than throwing.
        assertNull(serverDateMillis("yesterday"))
        val pending = task("pending", "deadline_at" to "2025-01-01 10:00:00")
        // Seconds left until the deadline are rounded up, so 1,500 ms before 10:00 gives 2. Once
        // the deadline has passed, the count stays at 0.
        assertEquals(2L, pending.responseSeconds(ten - 1_500))
        assertEquals(0L, pending.responseSeconds(ten + 5_000))
        // An escalated_l1 task counts from l1_escalated_at instead, and 30 seconds remain at that
        // instant. An escalated_l2 task has no countdown at all.
        assertEquals(30L, task("escalated_l1", "l1_escalated_at" to "2025-01-01 10:00:00").responseSeconds(ten))
        assertNull(task("escalated_l2", "deadline_at" to "2025-01-01 10:00:00").responseSeconds(ten))

        // The address is trimmed before it is checked. A domain without a dot fails, and so does
        // an address with a space inside it.
        assertTrue(validWorkEmail(" asha@hotel.example "))
        assertFalse(validWorkEmail("asha@hotel"))
        assertFalse(validWorkEmail("as ha@hotel.example"))
        // Output is a 12-hour clock after a middle dot. 07:35Z shifted by +05:30 is the same 13:05
        // local time.
        assertEquals("01/01/2025 · 01:05:00 PM", displayTimestamp("2025-01-01 13:05:00"))
        assertEquals("01/01/2025 · 01:05:00 PM", displayTimestamp("2025-01-01T07:35:00Z", "+05:30", "Asia/Kolkata"))
        // Hour 0 shows as 12 AM.
        assertEquals("12:05:00 AM", displayClock("0:05"))
        // Names from objects, labels from nested options arrays and plain strings are joined with
        // a middle dot. The repeated "Hot" appears once and the empty string is dropped.
        assertEquals("Extra chutney · Hot", orderItemOptions("""[{"name":"Extra chutney"},{"options":[{"label":"Hot"}]},"Hot",""]"""))
    }

    @Test
    fun hotelDaysAndCalendarRanges() {
        // The server reports its date and a sampled server time. The device instant below is 10:00
        // hotel time two calendar days after that sample.
        val caps = buildJsonObject { put("today", "2025-01-02"); put("serverTime", "2025-01-03 23:00:00"); put("utcOffset", "+05:30") }
        val now = Instant.parse("2025-01-05T04:30:00Z").toEpochMilli()
        // The server's date moves on by the days since its clock was sampled.
        assertEquals("2025-01-04", hotelToday(now, caps))
        // Without serverTime, the reported today is used unchanged.
        assertEquals("2025-01-02", hotelToday(now, JsonObject(caps - "serverTime")))
        // With no capabilities at all, 20:00 UTC already falls on the next day, so the default is
        // an offset east of UTC rather than UTC itself.
        assertEquals("2025-01-05", hotelToday(Instant.parse("2025-01-04T20:00:00Z").toEpochMilli(), JsonObject(emptyMap())))
        // A 7-day range ends on the given date and includes it, starting six days earlier.
        assertEquals("2025-01-04" to "2025-01-10", calendarRange("2025-01-10", 7))
        val (third, fifth, eighth) = listOf(3, 5, 8).map { LocalDate(2025, 1, it) }
        // In range mode, a first tap, or a tap before the current start, begins a new range. A
        // later tap closes the range. With range mode off, the tap is simply the single chosen
        // day.
        assertEquals(third to null, calendarChoose(null, true, third))
        assertEquals(third to null, calendarChoose(fifth, true, third))
        assertEquals(fifth to eighth, calendarChoose(fifth, true, eighth))
        assertEquals(eighth to null, calendarChoose(fifth, false, eighth))
        // An unreadable offset still puts 20:00 UTC on the next day, so the code falls back to an
        // offset east of UTC.
        assertEquals("2025-01-02", hotelEventDate("2025-01-01T20:00:00Z", HotelClock(offset = "bad")))
    }

    @Test
    fun chargesAndSummaries() {
        // The decimal string is scaled by the minor digits, so 12.5 with 2 digits gives 1250.
        assertEquals(1250L, minorAmount("12.5", 2))
        assertEquals(12L, minorAmount("12", 0))
        // Zero, a negative, an exponent, too many fraction digits and a value too large are all
        // rejected as null. The assertion message names the rejected input.
        listOf("0", "1.234", "-1", "1e3", "99999999999").forEach { assertNull(it, minorAmount(it, 2)) }
        // 2147483648 is one past Int's maximum, so the Int limit applies even with zero digits.
        assertNull(minorAmount("2147483648", 0))
        // An amount prints as the currency code with two decimals. With no currency, a fixed
        // "unavailable" label is shown instead.
        assertEquals("INR 12.50", amountLabel(1250, "INR"))
        assertEquals("Amount unavailable", amountLabel(5, ""))

        // completed_at here is earlier than accepted_at, yet the response time still reads 1:30.
        // That is the gap from 10:00:00 to 10:01:30, shown as minutes and seconds.
        val timing = task("completed", "created_at" to "2025-01-01 10:00:00", "accepted_at" to "2025-01-01 10:01:30", "completed_at" to "2025-01-01 09:59:00").timingLines("+05:30")
        assertEquals(listOf("Received", "Accepted", "Completed", "Response time"), timing.map { it.first })
        assertEquals("1:30", timing.last().second)

        val summary = buildJsonObject {
            put("hotel", "Harbour View"); put("room", "101"); put("reference", ""); put("currency", "INR"); put("minorDigits", 2); put("totalMinor", 2500)
            put("guest", buildJsonObject { put("name", "Kiran Shah"); put("mobile", "+91 98200 11101") })
            put("items", buildJsonArray { add(buildJsonObject { put("item_name", "Masala dosa"); put("quantity", 2); put("unit_price_paise", 1250); put("instruction", "Less spice") }) })
            put("timeline", buildJsonArray {
                add(buildJsonObject { put("label", "Requested at"); put("value", "2025-01-01 10:00:00") })
                add(buildJsonObject { put("label", "Completed at"); put("value", "2025-01-01 10:02:05") })
            })
            put("status", "completed"); put("disposition", "pms"); put("billingStatus", "pending"); put("stayNotice", "")
        }
        // The empty reference gives no line. The item line is 2 × 1250 minor units, giving 25.00.
        // Timeline values are reformatted, and the span from 10:00:00 to 10:02:05 becomes Total
        // fulfillment 2:05. Status codes become readable labels.
        assertEquals(listOf("Hotel" to "Harbour View", "Room" to "101", "Guest name" to "Kiran Shah", "Guest mobile" to "+91 98200 11101",
            "Masala dosa" to "2 × INR 12.50 = INR 25.00", "Instructions" to "Less spice", "Total" to "INR 25.00",
            "Requested at" to "01/01/2025 · 10:00:00 AM", "Completed at" to "01/01/2025 · 10:02:05 AM", "Total fulfillment" to "2:05",
            "Fulfillment" to "Completed", "Billing disposition" to "Send to reception / PMS pending", "PMS status" to "Pending PMS entry"), summarySections(summary))
    }
}
