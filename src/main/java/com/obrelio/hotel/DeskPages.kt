package com.obrelio.hotel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

private val historyStatuses = listOf("" to "All", "completed" to "Completed", "cancelled" to "Cancelled")
private val deskCategories = listOf("housekeeping", "amenities", "maintenance", "laundry", "frontdesk", "assistance", "emergency")
private val pagePadding = PaddingValues(16.dp)

/** One scrolling row of colour filter buttons; the selected key is filled with the accent. */
@Composable
private fun FilterRow(options: List<Pair<String, String>>, selected: String, accent: Color, onSelect: (String) -> Unit) {
	Row(
		Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
		horizontalArrangement = Arrangement.spacedBy(6.dp),
	) {
		options.forEach { (key, label) -> ColorFilterButton(label, selected == key, accent) { onSelect(key) } }
	}
}

/** A label and its value on one line, so the label alone goes through the desk translation. */
@Composable
private fun LabelValue(label: String, value: String) {
	Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
		Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
		Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
	}
}

/** A request tinted with its accent; only rows with [onClick] react to a tap. */
@Composable
internal fun TaskCard(task: Task, onClick: (() -> Unit)?, modifier: Modifier = Modifier, extra: @Composable ColumnScope.() -> Unit = {}) {
	val accent = requestAccent(task)
	val shape = RoundedCornerShape(18.dp)
	Surface(
		modifier = modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clip(shape).clickable(onClick = onClick)),
		shape = shape,
		color = deskTint(accent),
		border = BorderStroke(1.dp, accent.copy(alpha = 0.22f)),
	) {
		Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text("Room ${task.room}", Modifier.weight(1f), color = deskAccentInk(accent), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
				Text(task.statusLabel, color = deskAccentInk(accent), style = MaterialTheme.typography.labelMedium)
			}
			DataText(task.title)
			extra()
		}
	}
}

@Composable
internal fun HistoryPage(
	model: StaffModel,
	state: StaffState,
	preset: MutableState<String>,
	from: MutableState<String>,
	to: MutableState<String>,
	status: MutableState<String>,
	search: MutableState<String>,
	category: MutableState<String>,
	serverNow: Long,
	onOpen: (Task) -> Unit,
) {
	val clock = LocalHotelClock.current
	val capabilities = state.snapshot.obj("capabilities")
	var calendar by remember { mutableStateOf(false) }
	// Every filter change reloads the first page with all the other filters as they stand.
	fun reload() = model.loadHistory(from = from.value, to = to.value, status = status.value, query = search.value, category = category.value)
	fun choose(label: String, days: Int) {
		preset.value = label
		if (days > 0) calendarRange(hotelToday(serverNow, capabilities), days).let { (start, end) -> from.value = start; to.value = end }
		reload()
	}
	if (calendar) {
		HotelCalendarDialog(hotelToday(serverNow, capabilities), from.value, to.value, onDismiss = { calendar = false }) { start, end ->
			calendar = false
			preset.value = "Custom"
			from.value = start
			to.value = end
			reload()
		}
	}
	LazyColumn(Modifier.fillMaxSize().testTag("history-page"), contentPadding = pagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
		item {
			Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
				FilterRow(historyPresets.map { it.first to it.first }, preset.value, Color(0xFF2463C7)) { label ->
					val days = historyPresets.first { it.first == label }.second
					if (days == 0) calendar = true else choose(label, days)
				}
				LabelValue("Range", "${displayTimestamp(from.value)} – ${displayTimestamp(to.value)}")
				FilterRow(historyStatuses, status.value, Color(0xFF087D72)) { status.value = it; reload() }
				FilterRow(listOf("" to "All categories") + deskCategories.map { it to categoryLabel(it) }, category.value, Color(0xFF7250BA)) {
					category.value = it
					reload()
				}
				OutlinedTextField(
					search.value,
					{ search.value = it },
					Modifier.fillMaxWidth().testTag("history-search"),
					label = ComposableSingletons.App.searchHistoryTitle,
					placeholder = ComposableSingletons.App.roomOrRequestHistoryLabel,
					singleLine = true,
					keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
					keyboardActions = KeyboardActions(onSearch = { model.historySearch(search.value) }),
				)
				Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
					Button(onClick = { model.historySearch(search.value) }, enabled = !state.busy) { Text("Search") }
					OutlinedButton(
						onClick = {
							status.value = ""
							search.value = ""
							category.value = ""
							historyPresets[1].let { (label, days) -> choose(label, days) }
						},
						content = ComposableSingletons.App.resetFiltersOutlinedButton,
					)
				}
				LabelValue("Total", state.historyTotal.toString())
			}
		}
		when {
			"History" !in state.loadedPages && state.error.isNotBlank() -> item(content = ComposableSingletons.App.contentUnavailableCard)
			"History" !in state.loadedPages || (state.history.isEmpty() && state.busy) -> item(content = ComposableSingletons.App.loadingItem)
			state.history.isEmpty() -> item { Empty("No requests in this range", "Choose another range or clear the filters.") }
		}
		items(state.history, key = { it.id }) { task ->
			TaskCard(task, { onOpen(task) }, Modifier.testTag("history-${task.id}")) {
				val finished = task.raw.text("completed_at")
				if (finished.isNotBlank()) LabelValue("Completed", displayTimestamp(finished, clock.offset, clock.timeZone))
				task.completionMinutes(clock.offset)?.let { LabelValue("Total fulfillment", "$it min") }
				task.raw.text("staff_name").takeIf { it.isNotBlank() }?.let { LabelValue("Staff", it) }
			}
		}
		if (state.historyCursor.isNotBlank()) {
			item {
				OutlinedButton(
					onClick = { model.loadHistory(more = true, from = from.value, to = to.value, status = status.value, query = search.value, category = category.value) },
					enabled = !state.busy,
					content = ComposableSingletons.App.loadMoreButton,
				)
			}
		}
	}
}

@Composable
internal fun AlertsPage(model: StaffModel, state: StaffState, page: MutableState<DeskPage>, origin: MutableState<DeskPage>) {
	val colors = MaterialTheme.colorScheme
	val clock = LocalHotelClock.current
	LazyColumn(Modifier.fillMaxSize().testTag("alerts-page"), contentPadding = pagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
		item {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Column(Modifier.weight(1f)) { LabelValue("Unread", state.unreadCount.toString()) }
				TextButton(
					onClick = { model.markAllRead() },
					enabled = state.unreadCount > 0 && !state.busy,
					content = ComposableSingletons.App.markAllReadButton,
				)
			}
		}
		if ("Alerts" !in state.loadedPages) {
			item(content = if (state.error.isNotBlank()) ComposableSingletons.App.contentUnavailableCard else ComposableSingletons.App.loadingItem)
		} else if (state.inbox.isEmpty()) {
			item { Empty("No alerts yet", "Request alerts you receive appear here.") }
		}
		items(state.inbox, key = { it.number("id") }) { event ->
			val unread = event.text("read_at").isBlank()
			Surface(
				onClick = MarkReadAction(model, event, page, origin),
				modifier = Modifier.fillMaxWidth().testTag("alert-${event.number("alert_id")}"),
				shape = RoundedCornerShape(18.dp),
				color = if (unread) deskTint(colors.primary) else colors.surfaceContainer,
				border = BorderStroke(1.dp, colors.primary.copy(alpha = if (unread) 0.35f else 0.12f)),
			) {
				EventCardContent(colors, event, clock.offset, clock).Content()
			}
		}
		if (state.inboxCursor.isNotBlank()) {
			item {
				OutlinedButton(
					onClick = { model.loadInbox(true) },
					enabled = !state.busy,
					content = ComposableSingletons.App.loadMoreNotificationsButton,
				)
			}
		}
	}
}

@Composable
internal fun RoomsPage(model: StaffModel, state: StaffState, onRoomRequest: (JsonObject) -> Unit) {
	LazyColumn(Modifier.fillMaxSize().testTag("rooms-page"), contentPadding = pagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
		if ("Rooms" !in state.loadedPages) {
			item(content = if (state.error.isNotBlank()) ComposableSingletons.App.contentUnavailableCard else ComposableSingletons.App.loadingItem)
		} else if (state.rooms.isEmpty()) {
			item { Empty("No rooms", "Rooms with open requests appear here.") }
		}
		items(state.rooms, key = { it.text("room_number") }) { room ->
			val requests = room.rows("requests")
			Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
				Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
					Row(verticalAlignment = Alignment.CenterVertically) {
						Text("Room ${room.text("room_number")}", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
						LabelValue("Open", requests.size.toString())
					}
					if (room.text("floor").isNotBlank()) LabelValue("Floor", room.text("floor"))
					if (requests.isEmpty()) Text("No open requests", color = MaterialTheme.colorScheme.onSurfaceVariant)
					requests.forEach { row -> TaskCard(Task(row), { onRoomRequest(row) }, Modifier.testTag("room-request-${row.number("id")}")) }
				}
			}
		}
	}
}

@Composable
internal fun SupervisorPage(model: StaffModel, state: StaffState, onViewQueue: () -> Unit) {
	val workload = state.supervisor.rows("workload")
	var reassigning by remember { mutableStateOf<JsonObject?>(null) }
	reassigning?.let { row ->
		var staffId by remember(row) { mutableStateOf(0L) }
		var reason by remember(row) { mutableStateOf("") }
		DeskFormDialog(
			title = "Reassign request",
			onDismiss = { reassigning = null },
			label = "Reassign",
			onConfirm = { model.reassign(row, staffId, reason.trim()); reassigning = null },
			enabled = staffId > 0,
			busy = state.busy,
		) {
			Text("Room ${row.text("room_number")}", style = MaterialTheme.typography.titleMedium)
			DataText(Task(row).title)
			FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				workload.filter { it.number("id") != row.number("staff_id") }.forEach { member ->
					FilterChip(
						selected = staffId == member.number("id"),
						onClick = { staffId = member.number("id") },
						label = { Text(member.text("name")) },
						modifier = Modifier.heightIn(min = 48.dp),
					)
				}
			}
			OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = ComposableSingletons.App.reassignmentReasonLabel, minLines = 2)
		}
	}
	LazyColumn(Modifier.fillMaxSize().testTag("supervisor-page"), contentPadding = pagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
		item(content = ComposableSingletons.App.teamWorkloadTitle)
		if ("Supervisor" !in state.loadedPages) {
			item(content = if (state.error.isNotBlank()) ComposableSingletons.App.contentUnavailableCard else ComposableSingletons.App.loadingItem)
		}
		items(workload, key = { "staff-" + it.number("id") }) { member ->
			val online = member.number("online") == 1L
			Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
				Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
					Column(Modifier.weight(1f)) {
						Text(member.text("name"), fontWeight = FontWeight.SemiBold)
						Text(if (online) "Online" else "Offline", color = if (online) Color(0xFF16724E) else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
					}
					LabelValue("Open", member.number("open_count").toString())
				}
			}
		}
		item { SectionLabel("Escalations") }
		if ("Supervisor" in state.loadedPages && state.supervisor.rows("tasks").isEmpty()) {
			item { Empty("No escalations", "Requests that need a supervisor appear here.") }
		}
		items(state.supervisor.rows("tasks"), key = { "task-" + it.number("id") }) { row ->
			TaskCard(Task(row), null, Modifier.testTag("escalation-${row.number("id")}")) {
				row.text("staff_name").takeIf { it.isNotBlank() }?.let { LabelValue("Staff", it) }
				TextButton(onClick = { reassigning = row }, enabled = !state.busy && workload.isNotEmpty()) { Text("Reassign") }
			}
		}
		if (state.supervisor.text("nextCursor").isNotBlank()) {
			item {
				OutlinedButton(
					onClick = { model.loadSupervisor(true) },
					enabled = !state.busy,
					content = ComposableSingletons.App.loadMoreEscalationsButton,
				)
			}
		}
		item { Button(onClick = onViewQueue, content = ComposableSingletons.App.viewQueueButton) }
	}
}

@Composable
internal fun ShiftPage(model: StaffModel, state: StaffState) {
	val staff = state.snapshot.obj("staff")
	val online = staff.number("online") == 1L
	LazyColumn(Modifier.fillMaxSize().testTag("shift-page"), contentPadding = pagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
		item { Text("Your shift", style = MaterialTheme.typography.titleMedium) }
		item {
			Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = deskTint(Color(0xFF087D72))) {
				Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
					Text(staff.text("name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
					LabelValue("Role", staff.text("role"))
					LabelValue("Department", staff.text("department"))
					LabelValue("Starts", displayClock(staff.text("shift_start")))
					LabelValue("Ends", displayClock(staff.text("shift_end")))
				}
			}
		}
		item {
			Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
				Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
					Column(Modifier.weight(1f)) {
						Text("Available for requests", fontWeight = FontWeight.SemiBold)
						Text(if (online) "Online" else "Offline", color = MaterialTheme.colorScheme.onSurfaceVariant)
					}
					Switch(online, { model.availability(it) }, Modifier.testTag("shift-availability"), enabled = !state.busy)
				}
			}
		}
	}
}

@Composable
internal fun OperationsPage(model: StaffModel, state: StaffState, onViewQueue: () -> Unit) {
	val tasks = state.operationsView.rows("tasks")
	LazyColumn(Modifier.fillMaxSize().testTag("operations-page"), contentPadding = pagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
		item {
			LabelValue("Open", state.operationsView.number("total").toString())
		}
		if (state.operationsView.number("total") > tasks.size) item(content = ComposableSingletons.App.showingFirstHundredText)
		if ("Operations" !in state.loadedPages) {
			item(content = if (state.error.isNotBlank()) ComposableSingletons.App.contentUnavailableCard else ComposableSingletons.App.loadingItem)
		} else if (tasks.isEmpty()) {
			item { Empty("No open requests", "New requests show here as they arrive.") }
		}
		items(tasks, key = { it.number("id") }) { row ->
			TaskCard(Task(row), null) {
				LabelValue("Category", categoryLabel(row.text("category_key")))
				row.text("staff_name").takeIf { it.isNotBlank() }?.let { LabelValue("Staff", it) }
			}
		}
		item { Button(onClick = onViewQueue, content = ComposableSingletons.App.viewQueueButton) }
	}
}
