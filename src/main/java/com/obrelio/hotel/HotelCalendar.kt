package com.obrelio.hotel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * A month grid for the history range, ending at the hotel's [today]: the first tap picks the
 * start, the second the end (an earlier day starts again), and Apply sends both ends.
 */
@Composable
internal fun HotelCalendarDialog(today: String, from: String, to: String, onDismiss: () -> Unit, onApply: (String, String) -> Unit) {
	val last = remember(today) { LocalDate.parse(today) }
	var start by remember { mutableStateOf(runCatching { LocalDate.parse(from) }.getOrNull()) }
	var end by remember { mutableStateOf(runCatching { LocalDate.parse(to) }.getOrNull()) }
	var choosingEnd by remember { mutableStateOf(false) }
	var month by remember { mutableStateOf((end ?: last).let { LocalDate(it.year, it.month, 1) }) }
	val colors = MaterialTheme.colorScheme
	AlertDialog(
		onDismissRequest = onDismiss,
		title = { Text("Choose dates") },
		text = {
			Column {
				Row(verticalAlignment = Alignment.CenterVertically) {
					TextButton(onClick = { month = month.minus(DatePeriod(months = 1)) }) { Text("‹") }
					Text(
						"${month.month.name.lowercase().replaceFirstChar { it.uppercase() }} ${month.year}",
						Modifier.weight(1f),
						fontWeight = FontWeight.Bold,
						textAlign = TextAlign.Center,
					)
					TextButton(onClick = { month = month.plus(DatePeriod(months = 1)) }, enabled = month.plus(DatePeriod(months = 1)) <= last) { Text("›") }
				}
				Row {
					listOf("M", "T", "W", "T", "F", "S", "S").forEach {
						Text(it, Modifier.weight(1f), color = colors.onSurfaceVariant, textAlign = TextAlign.Center)
					}
				}
				// Monday-first weeks; blank cells pad the first and last week.
				val lead = month.dayOfWeek.isoDayNumber - 1
				val days = month.daysUntil(month.plus(DatePeriod(months = 1)))
				for (week in 0 until (lead + days + 6) / 7) {
					Row {
						for (column in 0..6) {
							val index = week * 7 + column - lead
							val date = month.plus(DatePeriod(days = index))
							val inMonth = index in 0 until days
							val edge = date == start || date == end
							val inside = start != null && end != null && date > start!! && date < end!!
							Box(
								Modifier
									.weight(1f)
									.aspectRatio(1f)
									.padding(2.dp)
									.clip(CircleShape)
									.background(if (!inMonth) Color.Transparent else if (edge) colors.primary else if (inside) colors.primaryContainer else Color.Transparent)
									.then(
										if (inMonth && date <= last) Modifier.testTag("day-$date").clickable {
											val (first, second) = calendarChoose(start, choosingEnd, date)
											start = first
											end = second
											choosingEnd = second == null
										} else Modifier,
									),
								contentAlignment = Alignment.Center,
							) {
								if (inMonth) Text(
									"${index + 1}",
									color = if (edge) colors.onPrimary else if (date > last) colors.outline else colors.onSurface,
									style = MaterialTheme.typography.bodySmall,
								)
							}
						}
					}
				}
				Text(
					"${start?.let { displayTimestamp(it.toString()) } ?: "–"} – ${(end ?: start)?.let { displayTimestamp(it.toString()) } ?: "–"}",
					Modifier.fillMaxWidth().padding(top = 8.dp),
					textAlign = TextAlign.Center,
				)
			}
		},
		confirmButton = {
			TextButton(
				onClick = { start?.let { onApply(it.toString(), (end ?: it).toString()) } },
				enabled = start != null,
				content = ComposableSingletonsHotelCalendar.getApplyButton(),
			)
		},
		dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHotelCalendar.getCancelButton()) },
	)
}
