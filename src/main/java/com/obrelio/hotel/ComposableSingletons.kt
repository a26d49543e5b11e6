package com.obrelio.hotel

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas that capture no state.
 */
internal object ComposableSingletons {
    /**
     * Each lambda is built once when this object loads, so every recomposition passes the same
     * instance and Compose can treat that parameter as unchanged. This only holds while the
     * lambdas capture nothing: anything that must vary per call has to be passed in at the call
     * site instead. Reading MaterialTheme.typography inside a lambda is fine, because it is read
     * each time the lambda runs, so theme changes still apply. The receiver type must match the
     * slot the lambda fills: RowScope for button content, LazyItemScope for list items,
     * ColumnScope for dialog bodies, and none for text field labels. Identical texts such as
     * "Reset filters", "Load more" and "Room or request" are kept in separate vals, so editing one
     * leaves the others unchanged. The 100 in showingFirstHundredText is fixed text and is not
     * derived from any value.
     */
    internal object App {
        // Empty pull-to-refresh body
        val emptyPullToRefreshBox: @Composable (androidx.compose.foundation.layout.BoxScope.() -> Unit) = {
        }

        // "Retry" button label
        val retryButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Retry")
        }

        // "Your open requests" list title
        val openRequestsTitle: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
            Text("Your open requests", style = MaterialTheme.typography.titleMedium)
        }

        // "Search requests" label
        val searchRequestsLabel: @Composable (() -> Unit) = {
            Text("Search requests")
        }

        // "Room or request" placeholder
        val roomOrRequestSearchLabel: @Composable (() -> Unit) = {
            Text("Room or request")
        }

        // Clear button label
        val clearButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Clear")
        }

        // Reset filters button label
        val resetFiltersButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Reset filters")
        }

        // "Load more requests" button label
        val loadMoreRequestsButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Load more requests")
        }

        // "Search history" label
        val searchHistoryTitle: @Composable (() -> Unit) = {
            Text("Search history")
        }

        // "Room or request" placeholder
        val roomOrRequestHistoryLabel: @Composable (() -> Unit) = {
            Text("Room or request")
        }

        // LoadingPanel item
        val loadingItem: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
            LoadingPanel()
        }

        // Fallback item when no content is available
        val contentUnavailableCard: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
            InfoCard(
                "Content unavailable",
                "Use Retry to load the latest records.",
            )
        }

        // Outlined "Reset filters" button label
        val resetFiltersOutlinedButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Reset filters")
        }

        // "Load more" button label
        val loadMoreButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Load more")
        }

        // "Mark all read" button label
        val markAllReadButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Mark all read")
        }

        // "Load more" button label
        val loadMoreNotificationsButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Load more")
        }

        // "Team workload" title item
        val teamWorkloadTitle: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
            Text("Team workload", style = MaterialTheme.typography.titleMedium)
        }

        // "Showing the first 100 current requests..." item
        val showingFirstHundredText: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
            Text("Showing the first 100 current requests. Use Hotel Dashboard for the complete operation list.")
        }

        // "Load more escalations" button label
        val loadMoreEscalationsButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("Load more escalations")
        }

        // "View queue" button label
        val viewQueueButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
            Text("View queue")
        }

        // Unsaved note dialog text
        val saveNoteText: @Composable (androidx.compose.foundation.layout.ColumnScope.() -> Unit) = {
            Text("Save your note before leaving, or discard these changes.")
        }

        // "Reason for reassignment" label
        val reassignmentReasonLabel: @Composable (() -> Unit) = {
            Text("Reason for reassignment")
        }

        // Sign-out dialog text
        val signInAgainText: @Composable (androidx.compose.foundation.layout.ColumnScope.() -> Unit) = {
            Text("You won't receive request alerts until you sign in again.")
        }
    }
}
