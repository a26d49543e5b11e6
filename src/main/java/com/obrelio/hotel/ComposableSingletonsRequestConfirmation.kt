package com.obrelio.hotel

import androidx.compose.runtime.Composable

internal object ComposableSingletonsRequestConfirmation {
    /**
     * Has no receiver scope, so it fits any plain composable slot.
     */
    private val `lambda-1324627285`: @Composable () -> Unit = {
        Text(text = "Reason for assistance")
    }

    fun getLambda1324627285(): @Composable () -> Unit = `lambda-1324627285`
}
