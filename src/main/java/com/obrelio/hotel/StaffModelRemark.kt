package com.obrelio.hotel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun StaffModel.remarkTask(task: Task, remark: String) {
    // The key combines task id and remark text; noteSavingId is cleared in finally, even when the
    // post fails.
    val key = "remark:${task.id}:$remark"; mutable.update { it.copy(noteSavingId = task.id, noteSavedTaskId = null) }; try {
        api.post("hotel_native_remark", buildJsonObject { put("alertId", task.id); put("remark", remark); put("operationId", operationId(key)) })
        // The key is removed from operationKeys only after the post succeeds.
        operationKeys.remove(key); mutable.update { it.copy(noteSavedRevision = it.noteSavedRevision + 1, noteSavedTaskId = task.id, feedback = "Remark saved") }
        // The remark is already stored; a failed detail reload only changes the status text.
        if (mutable.value.selected?.id == task.id) try { openDetail(task.id) } catch (error: Exception) {
            // Cancellation and an invalid session still propagate.
            if (error is CancellationException || (error is ApiFailure && error.sessionInvalid)) throw error
            mutable.update { it.copy(feedback = "Remark saved. Refresh details when connected.") }
        }
    } finally { mutable.update { it.copy(noteSavingId = null) } }
}
