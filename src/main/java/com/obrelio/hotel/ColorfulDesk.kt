/*
 * Builds the colour-coded controls of the staff request desk: a colour per request, theme-aware
 * tints and ink derived from it, the status filter bar, the refresh button and the request detail
 * popup. requestAccent picks one accent per Task. deskTint and deskAccentInk blend that accent for
 * backgrounds and text. Those three colours feed ColorFilterButton and RequestDetailPopup. The
 * popup reads the shared StaffState and calls back into StaffModel for refresh and retry, and into
 * its caller's lambdas for closing, remarks, assistance and actions.
 */
package com.obrelio.hotel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.serialization.json.JsonObject

/**
 * Checks are made in order, so an urgent food task takes the urgent red. Only tasks that are
 * neither urgent nor food fall through to the category_key colours, and unknown or missing keys
 * get the final blue.
 */
internal fun requestAccent(task: Task): Color = when {
	task.urgent -> Color(0xFFB63B50)
	task.isFood -> Color(0xFF986015)
	else -> when (task.raw.text("category_key")) {
		"housekeeping" -> Color(0xFF2463C7)
		"amenities" -> Color(0xFF087D72)
		"maintenance" -> Color(0xFF99621C)
		"laundry" -> Color(0xFF7250BA)
		"frontdesk", "assistance" -> Color(0xFFAA457A)
		"quick" -> Color(0xFF087D72)
		else -> Color(0xFF3A6DA0)
	}
}

@Composable
internal fun deskTint(accent: Color): Color = lerp(
	MaterialTheme.colorScheme.surface,
	accent,
	if (isSystemInDarkTheme()) 0.20f else 0.08f,
)

@Composable
internal fun deskAccentInk(accent: Color): Color = if (isSystemInDarkTheme()) {
	lerp(accent, Color.White, 0.55f)
} else {
	accent
}

@Composable
internal fun ColorFilterButton(
	label: String,
	selected: Boolean,
	accent: Color,
	modifier: Modifier = Modifier,
	onClick: () -> Unit,
) {
	// A selected button fills with the full accent and white text; an unselected one uses the
	// tint, accent-coloured ink and a border at 22% alpha.
	val background = if (selected) accent else deskTint(accent)
	Surface(
		onClick = onClick,
		modifier = modifier.heightIn(min = 48.dp),
		shape = RoundedCornerShape(12.dp),
		color = background,
		border = BorderStroke(1.dp, accent.copy(alpha = if (selected) 1f else 0.22f)),
	) {
		Box(Modifier.padding(horizontal = 9.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
			val textColor = if (selected) Color.White else deskAccentInk(accent)
			Text(
				label,
				color = textColor,
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.labelMedium,
				maxLines = 1,
				softWrap = false,
			)
		}
	}
}

@Composable
internal fun RequestFilterBar(
	selected: String,
	urgent: Boolean,
	tasks: List<Task>,
	onStatus: (String) -> Unit,
	onUrgent: () -> Unit,
) {
	val language = LocalDeskLanguage.current
	Row(
		Modifier
			.fillMaxWidth()
			.horizontalScroll(rememberScrollState())
			.padding(vertical = 5.dp)
			.testTag("request-filter-row"),
		horizontalArrangement = Arrangement.spacedBy(6.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// Each Triple is the filter key passed to onStatus, the short visible title, and its
		// accent. Counts are the number of tasks whose matchesFilter(key) is true.
		listOf(
			Triple("All open", "All", Color(0xFF2463C7)),
			Triple("Needs response", "New", Color(0xFF986015)),
			Triple("Active work", "Active", Color(0xFF087D72)),
		).forEach { (key, title, accent) ->
			val description = "$key · ${tasks.count { it.matchesFilter(key) }}"
			val label = "$title · ${tasks.count { it.matchesFilter(key) }}"
			val isSelected = selected == key
			ColorFilterButton(
				label = label,
				selected = isSelected,
				accent = accent,
				modifier = Modifier.clearAndSetSemantics {
					text = AnnotatedString(deskTranslation(description, language))
					role = Role.Tab
					this.selected = isSelected
					onClick { onStatus(key); true }
				},
				onClick = { onStatus(key) },
			)
		}
		// The urgent toggle keeps its own visible text for accessibility and only adds its
		// selected state.
		ColorFilterButton(
			label = "Urgent only",
			selected = urgent,
			accent = Color(0xFFB63B50),
			modifier = Modifier.semantics(mergeDescendants = false) { this.selected = urgent },
			onClick = onUrgent,
		)
	}
}

@Composable
internal fun ViewDetailsButton(onClick: () -> Unit) {
	Button(
		onClick = onClick,
		modifier = Modifier.heightIn(min = 48.dp),
		shape = RoundedCornerShape(11.dp),
		colors = ButtonDefaults.buttonColors(
			containerColor = Color(0xFF16724E),
			contentColor = Color.White,
		),
		contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
	) {
		ViewDetailsLabel()
	}
}

@Composable
internal fun RefreshDeskButton(refreshing: Boolean, onClick: () -> Unit) {
	val rotation = remember { Animatable(0f) }
	val reduceMotion = LocalReducedMotion.current
	// Keyed on refreshing and reduceMotion, so a change to either cancels the running loop and
	// restarts the effect. The initial snapTo(0f) leaves the icon upright whenever spinning stops
	// or motion is reduced.
	LaunchedEffect(refreshing, reduceMotion) {
		rotation.snapTo(0f)
		if (refreshing && !reduceMotion) {
			// Each turn goes 0 to 360 degrees in 850 ms at constant speed, then snaps back to 0.
			// Because 360 and 0 look identical, the loop appears continuous until the effect is
			// cancelled.
			while (true) {
				rotation.animateTo(
					targetValue = 360f,
					animationSpec = tween(850, easing = LinearEasing),
				)
				rotation.snapTo(0f)
			}
		}
	}
	val refreshLabel = deskTranslation("Refresh", LocalDeskLanguage.current)
	val refreshingText = deskTranslation("Refreshing", LocalDeskLanguage.current)
	IconButton(
		onClick = onClick,
		modifier = Modifier.testTag("desk-refresh").semantics(mergeDescendants = false) {
			contentDescription = refreshLabel
			stateDescription = if (refreshing) refreshingText else ""
		},
		enabled = !refreshing,
	) {
		DeskIcon(
			"Refresh",
			MaterialTheme.colorScheme.primary,
			Modifier
				.size(24.dp)
				.rotate(rotation.value),
		)
	}
}

@Composable
internal fun RequestDetailPopup(
	detail: Task,
	state: StaffState,
	model: StaffModel,
	now: Long,
	offset: String,
	capabilities: JsonObject,
	remark: String,
	onRemark: (String) -> Unit,
	onAssistance: () -> Unit,
	onClose: () -> Unit,
	onAction: (String) -> Unit,
	backDescription: String,
) {
	val colors = MaterialTheme.colorScheme
	val accent = requestAccent(detail)
	val closeText = deskTranslation(backDescription, LocalDeskLanguage.current)
	Dialog(
		onDismissRequest = onClose,
		properties = DialogProperties(usePlatformDefaultWidth = false),
	) {
		// maxHeight is the space left after safe-drawing insets, keyboard padding and the 16dp
		// vertical margin. The Surface caps its height to it so the popup never runs off screen.
		BoxWithConstraints(
			Modifier
				.fillMaxSize()
				.windowInsetsPadding(WindowInsets.safeDrawing)
				.imePadding()
				.padding(horizontal = 12.dp, vertical = 16.dp),
			contentAlignment = Alignment.Center,
		) {
			Surface(
				modifier = Modifier
					.widthIn(max = 720.dp)
					.fillMaxWidth()
					.heightIn(max = maxHeight)
					.testTag("request-detail-popup"),
				shape = RoundedCornerShape(26.dp),
				color = colors.surface,
				shadowElevation = 16.dp,
				border = BorderStroke(1.dp, accent.copy(alpha = 0.25f)),
			) {
				Column {
					Row(
						Modifier
							.fillMaxWidth()
							.background(Brush.horizontalGradient(listOf(deskTint(accent), colors.surfaceContainer)))
							.padding(horizontal = 12.dp, vertical = 10.dp),
						verticalAlignment = Alignment.CenterVertically,
					) {
						Column(Modifier.weight(1f).padding(start = 6.dp)) {
							Text(
								"Room ${detail.room}",
								color = deskAccentInk(accent),
								fontWeight = FontWeight.Bold,
								style = MaterialTheme.typography.titleLarge,
							)
							Text(
								"Request #${detail.id}",
								color = colors.onSurfaceVariant,
								style = MaterialTheme.typography.labelMedium,
							)
						}
						// The refresh icon spins whether the state is busy with an action or
						// refreshing.
						RefreshDeskButton(state.busy || state.refreshing) { model.refreshPage() }
						IconButton(
							onClick = onClose,
							modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = closeText },
						) {
							DeskIcon("Close", colors.onSurfaceVariant)
						}
					}
					// weight(1f, fill = false) lets the list shrink to short content but take only
					// the height left over. The header and action footer stay visible while the
					// list scrolls.
					LazyColumn(
						modifier = Modifier
							.fillMaxWidth()
							.weight(1f, fill = false)
							.background(deskTint(accent)),
						contentPadding = PaddingValues(14.dp),
						verticalArrangement = Arrangement.spacedBy(10.dp),
					) {
						// When state.error is non-blank, it is shown above the request details
						// with a retry button. That button is disabled while the state is busy.
						if (state.error.isNotBlank()) {
							item {
								InfoCard("Unable to update request", state.error)
								TextButton(onClick = { model.retryFailed() }, enabled = !state.busy) {
									RetryLabel()
								}
							}
						}
						requestDetailItems(detail, state, model, now, offset, capabilities, remark, onRemark, onAssistance)
					}
					// Only the first action whose operation is not decline gets a footer button;
					// with no actions, or only decline, no footer is drawn. The button's third
					// argument is true only when state.actionTaskId and state.actionOp match this
					// task and operation.
					detail.actions.firstOrNull { it.first != "decline" }?.let { (operation, label) ->
						Surface(color = colors.surface, shadowElevation = 3.dp) {
							Box(
								Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
								contentAlignment = Alignment.TopStart,
							) {
								ActionButton(
									label,
									state.busy,
									state.actionTaskId == detail.id && state.actionOp == operation,
								) { onAction(operation) }
							}
						}
					}
				}
			}
		}
	}
}
