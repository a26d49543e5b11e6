/*
 * Wraps one task's JSON and derives display fields and the buttons a staff member may press. The
 * pending, active and actions getters read state again on each access.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonObject

data class Task(val raw: JsonObject) {
    val id = raw.number("id")
    val state = raw.text("state")
    /**
     * The nested text calls pass request_type and then a source-based label as second arguments;
     * underscores become spaces, so room_cleaning reads room cleaning.
     */
    val title = raw.text(
        "task_title",
        raw.text(
            "request_type",
            if (raw.text("source_type") == "order") "Room service" else "Service request",
        ),
    ).replace('_', ' ')
    val room = raw.text("room_number")
    /**
     * Either an urgent priority or the emergency category marks the task urgent.
     */
    val urgent = raw.text("request_priority") == "urgent" ||
        raw.text("category_key") == "emergency"
    val isFood = raw.text("source_type") == "order"

    val pending: Boolean
        get() = state in setOf("pending", "escalated_l1", "escalated_l2", "expired")

    val active: Boolean
        get() = state in setOf("accepted", "in_progress")

    /**
     * Checked top down: canAct false hides everything, pending offers accept or assistance, other
     * tasks start then complete, food orders go ready, dispatch, deliver.
     */
    val actions: List<Pair<String, String>>
        get() = when {
            raw.text("canAct") == "false" -> emptyList()
            pending -> listOf("accept" to "Accept", "decline" to "Request assistance")
            !active -> emptyList()
            !isFood && state == "accepted" -> listOf("start" to "Start work")
            !isFood -> listOf("complete" to "Complete task")
            raw.text("delivery_status") == "out_for_delivery" ->
                listOf("deliver" to "Delivered to room")
            raw.text("order_status") == "ready" -> listOf("dispatch" to "Out for delivery")
            else -> listOf("ready" to "Mark ready")
        }
}
