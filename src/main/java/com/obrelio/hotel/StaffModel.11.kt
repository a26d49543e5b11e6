package com.obrelio.hotel

import androidx.compose.runtime.Stable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

data class Task(val raw: JsonObject) {
    val id: Long = number(raw, "id")
    /**
     * Status defaults to "assigned" and is lowercased so comparisons ignore case.
     */
    val status: String = text(raw, "status", "assigned").lowercase()
    val employeeNote: String = text(raw, "employee_note")
    val sourceType: String = text(raw, "source_type")
    val sourceId: Long = number(raw, "source_id")
    val action: QuickActionSpec = QuickActionDirectory.forSource(sourceType)
    /**
     * Unknown source types use the quick action's title, then "Work item".
     */
    val title: String = when (sourceType) {
        "checkout" -> "Checkout"
        "service" -> "Service request"
        "minibar" -> "Minibar request/delivery"
        "housekeeping" -> "Housekeeping"
        "maintenance" -> "Maintenance"
        "security" -> "Security/panic"
        "control" -> "Owner control"
        "stay" -> "Stay event"
        else -> action?.title ?: "Work item"
    }
}

data class TaskLane(val tasks: List<Task>, val hasMore: Boolean, val nextOffset: Int, val total: Int)

data class StaffFilters(val query: String = "", val priority: String = "all", val area: String = "all")

data class WorkSections(
    val active: List<WorkItem>,
    val completed: List<WorkItem>,
    val blocked: List<WorkItem>
)

data class BillingFilters(
    val status: String = "all",
    val room: Long = 0L,
    val stay: String = ""
) {
    val label: String
        get() = buildString {
            // Example: status "open", room 12, stay "A1" gives "Open • Room 12 • A1"; "all" with
            // no room or stay gives "All charges".
            append(if (status == "all") "All charges" else status.replaceFirstChar(Char::uppercaseChar))
            if (room > 0) append(" • Room $room")
            if (stay.isNotBlank()) append(" • ").append(stay)
        }
}

data class OperationFilters(val query: String = "", val status: String = "all")

/** Tasks, completion, billing, guest/stay data, operations, and governed work. */
@Stable
class StaffModel internal constructor(
    val api: HotelApi,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var shareLauncher: (suspend (JsonObject, String) -> Unit)? = null
    private var photoLauncher: (() -> Unit)? = null
    private var googleLauncher: ((String, String) -> Unit)? = null
    private var signedOut: (() -> Unit)? = null
    private var backAction: (() -> Unit)? = null
    internal val mutable = MutableStateFlow(StaffState())
    internal val state = mutable.asStateFlow()

    internal suspend fun freshSummary(type: String, id: Long, includeGuest: Boolean, alertId: Long = 0L): JsonObject =
        try {
            obj(api.get("hotel_native_summary", mapOf("sourceType" to type, "sourceId" to id.toString(), "includeGuest" to includeGuest.toString())), "summary")
        } catch (e: ApiFailure) {
            // Any failure other than a missing summary route is rethrown unchanged.
            if (!missingSummaryRoute(e)) throw e
            // Only a service summary without guest data can be rebuilt from task detail; any other
            // request fails here without changing charges or payments.
            if (type != "service" || includeGuest) {
                throw IllegalStateException("Saved-charge sharing needs the Hotel server update. No charge or payment has been changed.")
            }
            val current = mutable.value
            // Looks in the selected task, the just-completed task, history and the snapshot's
            // tasks, and takes the first whose source type and id match.
            val task = (listOfNotNull(current.selected, current.completedTask) + current.history + rows(current.snapshot, "tasks").map(::Task))
                .find { text(it.raw, "source_type") == type && number(it.raw, "source_id") == id }
            // An explicit positive alertId wins over a matched task's id; with neither, sharing
            // stops and asks for fresh details.
            val authorizedAlert = alertId.takeIf { it > 0 }
                ?: task?.id
                ?: throw IllegalStateException("Open this request's latest details before sharing.")
            val detail = api.get("hotel_native_detail", mapOf("alertId" to authorizedAlert.toString()))
            serviceRequestSummary(obj(detail, "task"), id, authorizedAlert, mutable.value.snapshot)
        }

    fun loadSummary(type: String, id: Long, includeGuest: Boolean = false, alertId: Long = 0L) =
        run {
            val summary = freshSummary(type, id, includeGuest, alertId)
            mutable.update { it.copy(summary = summary) }
        }

    fun shareSummary(summary: JsonObject, format: String) =
        run { val launcher = checkNotNull(shareLauncher) { "The file sharing tool is unavailable." }; launcher(summary, format) }

    fun completeService(
        task: Task,
        chargeable: Boolean,
        amount: Long = 0,
        disposition: String = "free",
        guestApproved: Boolean = false,
        approvalNote: String = "",
    ) {
        // A second completion is ignored while another request is busy.
        if (mutable.value.busy) return
        run {
            api.send("hotel_native_action", JsonObject(mapOf(
                "kind" to JsonPrimitive("task"),
                "alertId" to JsonPrimitive(task.id),
                "action" to JsonPrimitive("complete"),
                "chargeable" to JsonPrimitive(chargeable),
                "serviceChargeAmount" to JsonPrimitive(amount),
                "serviceChargeDisposition" to JsonPrimitive(disposition),
                "guestApproved" to JsonPrimitive(guestApproved),
                "approvalNote" to JsonPrimitive(approvalNote)
            )))
            // The charge draft goes back to free, with no amount, note or approval, so the next
            // completion starts clean.
            mutable.update { it.copy(summary = null, completedTask = null, chargeDisposition = "free", chargeAmount = "", approvalNote = "", guestApproved = false) }
            refreshHotelWork()
        }
    }

    internal val billingStatus get() = mutable.value.billingFilters.status
    internal val billingRoom get() = mutable.value.billingFilters.room
    internal val billingStay get() = mutable.value.billingFilters.stay
    /**
     * The stay filter carries over only when the room is unchanged, so switching rooms clears it.
     */
    fun loadBilling(status: String = billingStatus, room: Long = billingRoom, more: Boolean = false, stay: String = if (room == billingRoom) billingStay else "") =
        run {
            // Pages of 50: the first call uses offset 0, then "more" gives 50, 100 and so on.
            // Without "more" the offset resets to 0 and the list is replaced.
            val nextOffset = if (more) mutable.value.billingOffset + 50 else 0
            val params = buildMap {
                put("limit", "50"); put("offset", nextOffset.toString())
                if (status != "all") put("status", status)
                if (room > 0) put("room", room.toString())
                if (stay.isNotBlank()) put("q", stay)
            }
            val body = api.get("hotel_native_folios", params)
            mutable.update {
                it.copy(
                    range = AppRange.custom(params, body),
                    billingFilters = BillingFilters(status, room, stay),
                    folios = if (more) it.folios + rows(body, "folios") else rows(body, "folios"),
                    visitedTabs = it.visitedTabs + "Ledger",
                    billingHasMore = body["hasMore"]?.jsonPrimitive?.booleanOrNull ?: false,
                    billingOffset = nextOffset,
                    billingTotal = number(body, "total").toInt()
                )
            }
            refreshHotelWork()
        }
    fun billingAction(record: JsonObject, op: String, reference: String, reason: String) =
        run {
            api.send("hotel_native_action", JsonObject(mapOf("kind" to JsonPrimitive("folio"), "sourceType" to JsonPrimitive(text(record, "source_type")), "sourceId" to JsonPrimitive(number(record, "source_id")), "action" to JsonPrimitive(op), "paymentMethod" to JsonPrimitive(billingFilters.value.method), "reference" to JsonPrimitive(reference), "reason" to JsonPrimitive(reason))))
            // Billing reloads with the current filters before the handoff and settlement drafts
            // are cleared.
            loadBilling()
            mutable.update { it.copy(handoffRecord = null, settlement = SettlementDraft()) }
        }

    fun loadOperations() =
        run {
            val body = api.get("hotel_native_operations")
            mutable.update { it.copy(loadedPages = it.loadedPages + "Operations", operations = body) }
        }

    /**
     * Callbacks are dropped before the scope is cancelled, so work still finishing cannot reach a
     * released screen.
     */
    fun dispose() {
        googleLauncher = null; photoLauncher = null; shareLauncher = null; signedOut = null; backAction = null
        scope.cancel()
    }
}
