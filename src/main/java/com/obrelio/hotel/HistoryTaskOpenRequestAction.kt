/*
 * Packages a history task as a no-argument callback that, when invoked, hands the captured page,
 * origin, remark, staff-state and discard holders to openRequest with the task's id.
 */
package com.obrelio.hotel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class HistoryTaskOpenRequestAction(
    private val task: Task,
    private val model: StaffModel,
    private val page: MutableState<DeskPage>,
    private val origin: MutableState<DeskPage>,
    private val remark: MutableState<String>,
    private val staffState: State<StaffState>,
    private val discardAction: MutableState<() -> Unit>
) : () -> Unit {
    override fun invoke() = openRequest(model, page, origin, remark, staffState, discardAction, task.id)
}
