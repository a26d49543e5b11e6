/*
 * Reassigns a task to a staff member, then reloads supervisor data and refreshes. A failing post
 * reaches the caller, while a failing reload is passed to syncFailureAfterCommit.
 */
package com.obrelio.hotel

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun StaffModel.reassignTask(task:JsonObject, staffId:Long, reason:String) {
    val operationKey="reassign:${number(task,"id")}:$staffId:$reason"
    api.post("hotel_native_reassign", buildJsonObject { put("alertId",number(task,"id")); put("staffId",staffId); put("reason",reason); put("operationId",operationId(operationKey)) })
    // If the post throws, this line is skipped and the key stays in operationKeys.
    operationKeys.remove(operationKey)
    mutable.update { it.copy(feedback = "Reassigned") }
    // The reassignment is already committed; later failures are only sync problems
    try {
        val response = api.get("hotel_native_supervisor")
        mutable.update { it.copy(supervisor = response) }
        refresh()
    } catch (error: Exception) {
        syncFailureAfterCommit(error)
    }
}
