/*
 * A callback that saves the current page into origin, then passes the event to the model's
 * readEvent.
 */
package com.obrelio.hotel

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonObject

internal class MarkReadAction(
    private val model: StaffModel,
    private val event: JsonObject,
    private val page: MutableState<DeskPage>,
    private val origin: MutableState<DeskPage>
) : () -> Unit {
    override fun invoke() {
        origin.value = page.value
        model.readEvent(event)
    }
}
