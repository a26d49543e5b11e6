/*
 * Keeps the cancel and apply text labels as single lambda instances, so each getter returns the
 * same object on every call rather than a new one.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHotelCalendar {
    private val cancelButton: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    private val applyButton: @Composable RowScope.() -> Unit = {
        Text(text = "Apply")
    }

    fun getCancelButton(): @Composable RowScope.() -> Unit = cancelButton

    fun getApplyButton(): @Composable RowScope.() -> Unit = applyButton
}
