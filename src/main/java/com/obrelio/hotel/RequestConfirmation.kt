/*
 * Shows a confirmation dialog for one action on a hotel task, with the title, button label and
 * extra inputs all chosen from the op string. The caller owns remark, eta and prep, and gets every
 * change through the matching on callback, so the dialog keeps no state of its own. For "accept",
 * food tasks get a preparation-time stepper and other tasks get ETA chips. For "decline", the
 * dialog collects a reason in a text field.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

@Composable
fun RequestConfirmation(
    task: Task,
    op: String,
    enabled: Boolean,
    busy: Boolean,
    changed: Boolean,
    remark: String,
    onRemark: (String) -> Unit,
    eta: Int,
    onEta: (Int) -> Unit,
    prep: Int,
    onPrep: (Int) -> Unit,
    seconds: Long?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // An op with no fixed title has underscores turned into spaces and its first letter
    // capitalised, so "room_check" becomes "Room check". An op with no fixed label gets the button
    // label "Confirm".
    DeskFormDialog(
        title = when (op) {
            "accept" -> "Accept this request?"
            "deliver" -> "Confirm room delivery?"
            "start" -> "Start work?"
            "complete" -> "Complete this task?"
            "decline" -> "Request assistance?"
            else -> op.replace('_', ' ').replaceFirstChar { it.uppercase() }
        },
        onDismiss = onDismiss,
        label = when (op) {
            "deliver" -> "Delivered to room"
            "accept" -> "Accept"
            "start" -> "Start work"
            "complete" -> "Complete task"
            "decline" -> "Request assistance"
            else -> "Confirm"
        },
        onConfirm = onConfirm,
        enabled = enabled,
        busy = busy
    ) {
        Text("Room ${task.room}", style = MaterialTheme.typography.titleMedium)
        DataText(task.title)
        // The warning is hidden while busy, so it appears only once the in-flight action has
        // settled.
        if (changed && !busy) {
            Text("This request changed. Close and refresh to see its next step.", color = colors.error)
        }

        if (op == "accept") {
            // When seconds is null, the response-window line is left out.
            seconds?.let { Text("Response window · ${it}s", color = colors.primary) }
            if (task.isFood) {
                Text("Preparation time")
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The minus button lowers prep by 5 but never below 1. For example, prep 3
                    // gives max(-2, 1) = 1.
                    OutlinedIconButton(
                        onClick = { onPrep(max(prep - 5, 1)) },
                        modifier = Modifier.size(48.dp)
                    ) { DeskIcon("Minus", colors.primary) }
                    Text("$prep min")
                    // The plus button raises prep by 5 up to a cap of 240. For example, prep 238
                    // gives min(243, 240) = 240.
                    OutlinedIconButton(
                        onClick = { onPrep(min(prep + 5, 240)) },
                        modifier = Modifier.size(48.dp)
                    ) { DeskIcon("Plus", colors.primary) }
                }
            } else {
                Text("Tell the guest your ETA")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is shown as selected only when eta equals its minutes exactly, so an
                    // eta of 7 highlights no chip.
                    listOf(3, 5, 10, 15).forEach { minutes ->
                        FilterChip(
                            selected = eta == minutes,
                            onClick = { onEta(minutes) },
                            label = { Text("$minutes min") },
                            modifier = Modifier.heightIn(min = 48.dp)
                        )
                    }
                }
            }
        }
        // Both "complete" and "deliver" show the same reminder to confirm only after the request
        // is fulfilled.
        if (op == "complete" || op == "deliver") {
            Text("Confirm only after the guest's request is fulfilled.")
        }
        if (op == "decline") {
            // The value and onValueChange are passed by position. Each keystroke goes to onRemark,
            // and the field shows only what the caller passes back as remark.
            OutlinedTextField(
                remark,
                onRemark,
                Modifier.fillMaxWidth(),
                label = ComposableSingletonsRequestConfirmation.getAssistanceReasonLabel(),
                minLines = 2
            )
        }
    }
}
