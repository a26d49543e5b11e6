/*
 * Holds two fixed row-content lambdas, a details label with a trailing icon and a plain retry
 * label, each built once and returned by its getter.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsColorfulDesk {
    /**
     * Places bold text, a 5 dp gap and a 16 dp white icon in that order along the row; the
     * RowScope receiver lets it run only inside a row-scoped slot.
     */
    private val viewDetailsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "View details",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(modifier = Modifier.width(5.dp))
        DeskIcon("Forward",tint = Color.White, modifier = Modifier.size(16.dp))
    }
    private val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    /**
     * Returns the stored instance, so every call yields the same lambda object.
     */
    fun getViewDetailsLabel(): @Composable RowScope.() -> Unit = viewDetailsLabel

    fun getRetryLabel(): @Composable RowScope.() -> Unit = retryLabel
}
