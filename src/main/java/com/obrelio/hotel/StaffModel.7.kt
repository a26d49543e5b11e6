package com.obrelio.hotel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part 7 of the class StaffModel. This part holds the action and
// remark operations, which update the staff state, call the API and keep the
// selected task and its snapshot in step with the server's answer.
// Members used here but declared in other parts:
//   val notifications: PlatformNotifications
//   fun platformError(message: String)
//   fun run(force: Boolean = false, block: suspend () -> Unit)
//   suspend fun refresh(force: Boolean = false)
//   fun select(task: Task?)
//   fun syncFailureAfterCommit(e: Exception)
class StaffModel(val api: HotelApi, private val mutable: MutableStateFlow<StaffState>) {
    fun act(task: Task, op: String, reason: String = "", etaMinutes: Int = 0, prepMinutes: Int = 0) {
        if (mutable.value.busy) return
        // Non-food tasks are completed through the popup, not this call.
        if (op == "complete" && !task.isFood) {
            platformError("Choose complimentary or chargeable in the completion popup.")
            return
        }
        run {
            mutable.update { it.copy(busyTaskId = task.id, busyOp = op, completedTask = null) }
            // The finally block clears the busy markers on every exit, including failure and
            // cancellation.
            try {
                val result: JsonObject = try {
                    api.action(task, op, reason, etaMinutes, prepMinutes)
                } catch (ex: Exception) {
                    if (ex is CancellationException) throw ex
                    // A failed action may still have reached the server, so the state is refreshed
                    // before the original error is rethrown. Refresh errors are swallowed unless
                    // they signal cancellation or an invalid session.
                    try {
                        refresh()
                    } catch (sync: Exception) {
                        if (sync is CancellationException || (sync is ApiFailure && sync.sessionInvalid)) throw sync
                    }
                    throw ex
                }
                notifications.dismissTask(task.id)
                val canonical = result.text("canonicalState")
                // Only known states are patched in; a blank or unknown canonicalState leaves the
                // task and snapshot untouched.
                if (canonical in setOf("pending", "escalated_l1", "escalated_l2", "expired", "accepted", "in_progress", "completed", "cancelled")) {
                    val patch = buildJsonObject {
                        put("state", canonical)
                        if (result.text("orderStatus").isNotBlank()) put("order_status", result.text("orderStatus"))
                        if (result.text("deliveryStatus").isNotBlank()) put("delivery_status", result.text("deliveryStatus"))
                        // A replayed result means the action was already applied, so the task is
                        // marked as no longer actionable.
                        if (result.text("replayed") == "true") put("canAct", false)
                        if (op == "accept" && result.text("replayed") != "true") put("accepted_by_staff_id", number(obj(mutable.value.snapshot, "staff"), "id"))
                    }
                    val updated = Task(JsonObject(task.raw + patch))
                    mutable.update { current ->
                        val newSelected = if (current.selected?.id == task.id) updated else current.selected
                        // Completed and cancelled tasks drop out of the list, while the selection
                        // keeps the patched copy.
                        val tasks = rows(current.snapshot, "tasks").map { if (number(it, "id") == task.id) updated.raw else it }.filterNot { it.text("state") in setOf("completed", "cancelled") }
                        current.copy(snapshot = JsonObject(current.snapshot + ("tasks" to JsonArray(tasks))), selected = newSelected)
                    }
                }
                val message = when (op) {
                    "accept" -> "Accepted — ready to start"; "start" -> "Work started"; "complete" -> "Task completed"
                    "ready" -> "Order ready for delivery"; "dispatch" -> "Order on the way to the room"
                    "deliver" -> "Task completed"; "decline" -> "Assistance requested"
                    else -> "Request updated"
                }
                mutable.update { it.copy(message = message) }
                try {
                    // The action has already committed here, so a refresh failure is reported
                    // through syncFailureAfterCommit rather than thrown.
                    refresh()
                } catch (ex: Exception) {
                    syncFailureAfterCommit(ex)
                }
                if (canonical == "completed") {
                    // This prefers the refreshed selection when it still shows completed, and
                    // otherwise builds a completed copy locally.
                    val done = mutable.value.selected?.takeIf { it.id == task.id && it.state == "completed" }
                        ?: Task(JsonObject(task.raw + ("state" to JsonPrimitive("completed"))))
                    if (mutable.value.selected?.id == task.id) select(null)
                    mutable.update { it.copy(completedTask = done) }
                }
            } finally { mutable.update { it.copy(busyTaskId = null, busyOp = "") } }
        }
    }

    fun remark(task: Task, remark: String) { run { remarkTask(task, remark) } }
}
