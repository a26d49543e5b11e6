package com.obrelio.hotel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

class StaffModel(
    private val api: HotelApi,
    private val scope: CoroutineScope,
) {
    internal val mutable = MutableStateFlow(StaffState())
    private var pendingTask: Long? = null
    private var polling: Job? = null
    private var selectionRevision = 0L
    private var resource: String? = null

    private fun pollBlock(model: StaffModel): suspend () -> Unit = {
        val current = model.mutable.value
        val pollResource = model.resource
        val needsOpeningTasks =
            current.tasks == null || "Operations" in current.loadedPages ||
                ("Tasks" in current.loadedPages && current.pageErrors["Tasks"] == "FRONT DESK: ")
        if (pollResource == null || pollResource == "Tasks" || needsOpeningTasks) model.refresh()
        if (needsOpeningTasks) {
            val opening = model.refreshOptional("hotel_native_operations", current.operations)
            model.mutable.update { state ->
                state.copy(operations = opening, loadedPages = state.loadedPages + "Operations")
            }
        }
        if (pollResource == "Permissions" && !permissionsCanCompleteSelectedTask(current.recipes, current.selectedTask)) {
            model.resource = null
        }
        if (pollResource != null && pollResource != "Permissions") model.refreshOperationalPage()
    }

    // Falls back to the previous value on timeout or on any non-fatal failure.
    private suspend fun refreshOptional(action: String, previous: JsonObject?): JsonObject? =
        try {
            // A null result from the call also falls back to the previous value, as does a call
            // that runs past 3,000 ms.
            withTimeoutOrNull(3_000) { api.get(action) } ?: previous
        } catch (e: Exception) {
            // Cancellation and an invalid session are rethrown so a cancelled poll stops and a
            // lost session reaches the caller; only other failures fall back.
            if (e is CancellationException || (e as? ApiFailure)?.sessionInvalid == true) throw e
            previous
        }

    fun resume() {
        // The old loop is cancelled first, so repeated resume calls leave exactly one poll
        // running.
        polling?.cancel()
        polling = scope.launch {
            while (isActive) {
                val current = mutable.value
                // A tick is skipped while signed out or busy, but the 15-second delay still
                // applies before the next check.
                if (current.signedIn && !current.busy) run(true, pollBlock(this@StaffModel))
                delay(15_000)
            }
        }
        if (mutable.value.signedIn) run(true) {
            refresh()
            refreshOperationalPage()
            registerToken()
        }
    }

    internal suspend fun refreshOperationalPage() {
        when (resource) {
            "Billing" -> {
                val r = api.get(
                    "hotel_native_billing",
                    mapOf(
                        "status" to billingStatus,
                        "tableId" to billingRoom.toString(),
                        "stayKey" to billingStay,
                    ),
                )
                mutable.update { it.copy(loadedPages = it.loadedPages + "Billing", billing = r) }
            }
            "Operations" -> {
                val r = api.get("hotel_native_operations")
                mutable.update { it.copy(loadedPages = it.loadedPages + "Operations", operations = r) }
            }
        }
    }

    fun pause() {
        polling?.cancel()
    }

    fun retry() = run {
        refresh(true)
        registerToken()
    }

    fun select(task: Task) {
        selectionRevision += 1
        // Picking a task directly clears any id still pending from openTask.
        pendingTask = null
        mutable.update { it.copy(selectedTask = task) }
    }

    fun openTask(id: Long) {
        selectionRevision += 1
        pendingTask = id
        recordReceipt(id, "opened")
        if (mutable.value.signedIn) run { refresh() }
    }

    internal fun syncFailureAfterCommit(error: Exception) {
        // The write already committed, so a failed refresh only sets a notice rather than
        // reporting the update as failed.
        if (error is CancellationException || (error as? ApiFailure)?.sessionInvalid == true) throw error
        mutable.update { it.copy(notice = "Update saved. Could not refresh the latest details. Retry refresh when connected.") }
    }

}
