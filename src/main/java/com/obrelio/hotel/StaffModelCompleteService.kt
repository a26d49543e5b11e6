/*
 * Completes a service task on the server, then updates local state without waiting for a full
 * reload. While the call runs, actionTaskId and actionOp mark the task as busy, and the finally
 * block clears them whether the post succeeds or throws. The operation key includes every charge
 * and approval input, so changing any of them yields a different operation id.
 */
package com.obrelio.hotel

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun StaffModel.completeServiceTask(
    task: Task,
    chargeable: Boolean,
    amount: Long,
    disposition: String,
    guestApproved: Boolean,
    approvalNote: String,
) {
    val key = "complete:${task.id}:$chargeable:$amount:${disposition}:$guestApproved:$approvalNote"
    mutable.update { it.copy(actionTaskId = task.id, actionOp = "complete") }
    try {
        val result = api.post("hotel_native_complete", buildJsonObject {
            put("alertId", task.id)
            put("chargeable", chargeable); put("amountMinor", amount)
            put("disposition", disposition)
            put("guestApproved", guestApproved)
            put("approvalNote", approvalNote)
            put("operationId", operationId(key))
        })
        // These steps run only after the post succeeds; a post that throws leaves the key and the
        // notification in place.
        operationKeys.remove(key); notifications.dismissTask(task.id)
        // The completed copy keeps the task's raw fields, marks it completed and not actionable,
        // and adds completed_at only when the charge result returns a non-blank value.
        val completed = Task(JsonObject(task.raw + buildJsonObject {
            put("state", "completed"); put("canAct", false)
            result.obj("charge").text("completed_at").takeIf(String::isNotBlank)?.let { put("completed_at", it) }
        }))
        if (mutable.value.selected?.id == task.id) select(null)
        mutable.update { current ->
            val source = current.snapshot
            // The task is dropped from the cached snapshot by id, so it leaves the list before
            // refresh returns.
            val tasks = source.rows("tasks").filterNot { it.number("id") == task.id }
            current.copy(
                snapshot = JsonObject(source + ("tasks" to JsonArray(tasks))),
                completedTask = completed,
                feedback = "Task completed",
            )
        }
        // A refresh failure is handled by syncFailureAfterCommit and does not propagate, since the
        // completion is already committed.
        try { refresh() } catch (failure: Exception) { syncFailureAfterCommit(failure) }
    } finally { mutable.update { it.copy(actionTaskId = null, actionOp = "") } }
}
