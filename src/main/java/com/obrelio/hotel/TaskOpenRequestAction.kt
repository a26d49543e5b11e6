/*
 * Packages a task as a no-argument callback that hands the captured page, origin, remark,
 * staff-state and discard holders to openRequest with the task's id, just as the history variant
 * does.
 */
package com.obrelio.hotel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class TaskOpenRequestAction(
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
