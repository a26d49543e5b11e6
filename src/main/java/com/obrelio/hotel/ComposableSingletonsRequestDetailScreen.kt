/*
 * Caches six text-only lambdas for buttons, section titles and a note label; each getter returns
 * its stored instance unchanged, so repeated calls give the same object.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRequestDetailScreen {
    private val shareOrderButton: @Composable RowScope.() -> Unit = {
        Text(text = "Share Order")
    }
    private val viewChargeButton: @Composable RowScope.() -> Unit = {
        Text(text = "View charge / Share Summary")
    }
    /**
     * The LazyItemScope receiver limits this title, and the one below, to lazy list item content;
     * the titleMedium style is read from MaterialTheme when it composes, not when it is stored.
     */
    private val activityTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Activity", style = MaterialTheme.typography.titleMedium)
    }
    private val orderItemsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Order items", style = MaterialTheme.typography.titleMedium)
    }
    /**
     * Unlike the other five, this lambda has no receiver, so it fits a slot that supplies no
     * scope.
     */
    private val noteLabel: @Composable () -> Unit = {
        Text(text = "Add a note or assistance reason")
    }
    private val requestAssistanceButton: @Composable RowScope.() -> Unit = {
        Text(text = "Request assistance")
    }

    fun getShareOrderButton(): @Composable RowScope.() -> Unit = shareOrderButton

    fun getViewChargeButton(): @Composable RowScope.() -> Unit = viewChargeButton

    fun getActivityTitle(): @Composable LazyItemScope.() -> Unit = activityTitle

    fun getOrderItemsTitle(): @Composable LazyItemScope.() -> Unit = orderItemsTitle

    fun getNoteLabel(): @Composable () -> Unit = noteLabel

    fun getRequestAssistanceButton(): @Composable RowScope.() -> Unit = requestAssistanceButton
}
