/*
 * Supplies one cached label lambda that takes no receiver scope, so it fits a plain composable
 * slot.
 */
package com.obrelio.hotel

import androidx.compose.runtime.Composable

internal object ComposableSingletonsRequestConfirmation {
    private val assistanceReasonLabel: @Composable () -> Unit = {
        Text(text = "Reason for assistance")
    }

    fun getAssistanceReasonLabel(): @Composable () -> Unit = assistanceReasonLabel
}
