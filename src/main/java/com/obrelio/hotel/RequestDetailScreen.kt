package com.obrelio.hotel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** The detail popup's list: status, timing, order items, the note and the sharing buttons. */
internal fun LazyListScope.requestDetailItems(
	detail: Task,
	state: StaffState,
	model: StaffModel,
	now: Long,
	offset: String,
	capabilities: JsonObject,
	remark: String,
	onRemark: (String) -> Unit,
	onAssistance: () -> Unit,
) {
	val labels = ComposableSingletonsRequestDetailScreen
	val l2Delay = capabilities.number("l2DelaySeconds").takeIf { it > 0 } ?: 30L
	item {
		Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
			Text(detail.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				Text(if (detail.isFood) detail.foodPhaseLabel else detail.statusLabel, color = deskAccentInk(requestAccent(detail)), fontWeight = FontWeight.Bold)
				if (!detail.isFood) Text(categoryLabel(detail.raw.text("category_key")))
				if (detail.urgent) Text("Urgent", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
			}
			Text(detail.stageDescription)
			if (detail.pending) {
				detail.responseSeconds(now, offset, l2Delay)?.let { Text("Respond within ${elapsedClock(it * 1_000)}", color = MaterialTheme.colorScheme.primary) }
			}
			if (detail.raw.text("guest_note").isNotBlank()) DataText("Guest: ${detail.raw.text("guest_note")}")
		}
	}
	val items = detail.raw.rows("items")
	if (items.isNotEmpty()) {
		item(content = labels.getOrderItemsTitle())
		items(items) { line ->
			Column {
				Text("${line.number("quantity")} × ${line.text("item_name")}", fontWeight = FontWeight.SemiBold)
				orderItemOptions(line.text("options")).takeIf { it.isNotBlank() }?.let { DataText(it) }
				if (line.text("instruction").isNotBlank()) DataText(line.text("instruction"))
			}
		}
	}
	if (detail.state !in setOf("completed", "cancelled")) {
		item {
			val saved = detail.raw.text("employee_note")
			Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
				OutlinedTextField(remark, onRemark, Modifier.fillMaxWidth().testTag("detail-note"), label = labels.getNoteLabel(), minLines = 2)
				Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
					Button(
						onClick = { model.remark(detail, remark.trim()) },
						enabled = !state.busy && remark.trim() != saved,
					) { Text("Save note") }
					if (state.noteSavedTaskId == detail.id && remark == saved) Text("Note saved", color = MaterialTheme.colorScheme.primary)
				}
			}
		}
	}
	if (detail.actions.any { it.first == "decline" }) {
		item { OutlinedButton(onClick = onAssistance, enabled = !state.busy, content = labels.getRequestAssistanceButton()) }
	}
	val source = detail.raw.text("source_type")
	if (detail.isFood || detail.state == "completed") {
		item {
			OutlinedButton(
				onClick = { model.loadSummary(source, detail.raw.number("source_id"), alertId = detail.id) },
				enabled = !state.busy,
				content = if (detail.isFood) labels.getShareOrderButton() else labels.getViewChargeButton(),
			)
		}
	}
	val timing = detail.timingLines(offset, hotelClock(capabilities).timeZone)
	if (timing.isNotEmpty()) {
		item(content = labels.getActivityTitle())
		items(timing) { (label, value) ->
			Column {
				Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
				Text(value)
			}
		}
	}
}
