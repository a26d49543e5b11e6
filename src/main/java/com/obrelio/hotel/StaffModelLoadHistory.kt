/*
 * Loads task history for a filter map, paging backwards with a "before" cursor. A fresh load with
 * new filters clears the list first. A response whose request number is no longer historyRequest
 * is dropped.
 */
package com.obrelio.hotel

import kotlinx.coroutines.flow.update

internal suspend fun StaffModel.loadHistoryPage(more:Boolean, filters:Map<String,String>, request:Int) {
    if (!more && historyQuery != filters) mutable.update { it.copy(history = emptyList(), historyTotal = 0L, historyCursor = "") }
    val currentCursor = if (more && historyQuery == filters) mutable.value.historyCursor else ""
    val queryWithCursor = filters + ("before" to currentCursor)
    val response = api.get("hotel_native_history", queryWithCursor)
    // Ignore responses that belong to an older request
    if (request == historyRequest) {
        // Tasks are appended only for a "more" call on unchanged filters, with repeats removed by
        // Task id, keeping the earlier entry.
        val append = more && historyQuery == filters
        historyQuery = filters
        mutable.update {
            val tasks = rows(response, "tasks").map(::Task)
            it.copy(
                history = if (append) (it.history + tasks).distinctBy(Task::id) else tasks,
                historyTotal = number(response, "total"),
                historyCursor = text(response, "nextCursor"),
                loadedPages = it.loadedPages + "History"
            )
        }
    }
}
