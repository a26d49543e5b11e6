/*
 * Renders one hotel event as a card row: an alerts icon beside a column of the event's title, an
 * optional room line, its creation time and an unread marker, all read from the event's JSON
 * fields.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

internal class EventCardContent(
    private val colors: ColorScheme,
    private val event: JsonObject,
    private val offset: String,
    private val clock: HotelClock
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            DeskIcon("Alerts", colors.primary)
            // For example, an event_kind of late_checkout becomes the title Late checkout.
            Column {
                // Event kinds are snake_case keys; show them as a capitalised phrase
                val title = text(event, "event_kind").replace('_', ' ').replaceFirstChar { it.uppercase() }
                Text(title, style = MaterialTheme.typography.titleMedium)
                // The room line appears only when room_number is non-blank, and the category label
                // of category_key goes to text as its third argument.
                if (text(event, "room_number").isNotBlank()) {
                    Text("Room ${text(event, "room_number")} · ${text(event, "request_type", categoryLabel(text(event, "category_key")))}")
                }
                Text(
                    displayTimestamp(text(event, "created_at"), offset, clock.timeZone),
                    style = MaterialTheme.typography.bodySmall
                )
                // A blank read_at counts as unread and is flagged in the primary colour.
                if (text(event, "read_at").isBlank()) {
                    Text("Unread", color = colors.primary)
                }
            }
        }
    }
}
