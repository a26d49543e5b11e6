/*
 * Builds a callback that points the requests page at one room. It sets the search to the request's
 * room number, resets the status filter to All open, and clears the category and the urgent-only
 * flag. It then calls navigate with the remaining state holders to switch to DeskPage.Requests.
 */
package com.obrelio.hotel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.serialization.json.JsonObject

internal class RequestsResetAction(
    private val request: JsonObject,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
    private val category: MutableState<String>,
    private val urgentOnly: MutableState<Boolean>,
    private val remark: MutableState<String>,
    private val staffState: State<StaffState>,
    private val keyboard: SoftwareKeyboardController,
    private val model: StaffModel,
    private val page: MutableState<DeskPage>,
    private val historyPreset: MutableState<String>,
    private val serverNow: Long,
    private val capabilities: JsonObject,
    private val historyFrom: MutableState<String>,
    private val historyTo: MutableState<String>,
    private val historyStatus: MutableState<String>,
    private val historySearch: MutableState<String>,
    private val historyCategory: MutableState<String>,
    private val discardAction: MutableState<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        search.value = text(request, "room_number")
        filter.value = "All open"
        category.value = ""
        urgentOnly.value = false
        // The four filter holders are written before navigate runs, so they already hold the reset
        // values when the page changes. Every other holder, including the history fields and
        // preset, is handed to navigate unchanged.
        navigate(
            remark,
            staffState,
            keyboard,
            model,
            page,
            historyPreset,
            serverNow,
            capabilities,
            historyFrom,
            historyTo,
            historyStatus,
            historySearch,
            historyCategory,
            discardAction,
            DeskPage.Requests
        )
    }
}
