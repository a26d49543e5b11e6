/*
 * Checks Task.matchesFilter and orderTasks on tasks built by one helper. The helper sets id,
 * state, category, priority and canAct, and adds deadline_at only when a deadline is given. The
 * filter test uses one task per state. The order test mixes urgency, deadlines, an emergency
 * category and a task that can't be acted on, to pin down the full sort.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

/** The request list's status filters and its order (Home and Requests pages). */
class RequestListRulesTest {
    /**
     * The deadline is optional and priority is either urgent or normal. canAct is stored as the
     * Boolean's string form.
     */
    private fun task(id: Long, state: String, deadline: String = "", urgent: Boolean = false, canAct: Boolean = true, category: String = "housekeeping") =
        Task(buildJsonObject {
            put("id", id); put("state", state); put("category_key", category)
            put("request_priority", if (urgent) "urgent" else "normal")
            if (deadline.isNotEmpty()) put("deadline_at", deadline)
            put("canAct", JsonPrimitive(canAct.toString()))
        })

    @Test
    fun statusFiltersSplitOpenWorkByState() {
        // completed and cancelled fall outside "All open", while expired still counts as needing a
        // response.
        val states = listOf("pending", "escalated_l1", "escalated_l2", "expired", "accepted", "in_progress", "completed", "cancelled")
        val tasks = states.mapIndexed { i, state -> task(i + 1L, state) }
        fun matching(key: String) = tasks.filter { it.matchesFilter(key) }.map { it.state }
        assertEquals(states.take(6), matching("All open"))
        assertEquals(listOf("pending", "escalated_l1", "escalated_l2", "expired"), matching("Needs response"))
        assertEquals(listOf("accepted", "in_progress"), matching("Active work"))
    }

    @Test
    fun orderPutsActionableResponsesFirstThenUrgencyThenDeadline() {
        // Task 6 has the earliest deadline, but because canAct is false it sorts after even the
        // accepted task.
        val tasks = listOf(
            task(1, "accepted", "2026-01-01 10:00:00"),
            task(2, "pending", "2026-01-01 10:30:00"),
            task(3, "pending", "2026-01-01 10:40:00", urgent = true),
            task(4, "pending", "2026-01-01 10:10:00"),
            task(5, "pending"),
            task(6, "pending", "2026-01-01 09:00:00", canAct = false),
            task(7, "pending", "2026-01-01 11:00:00", category = "emergency"),
        )
        // Urgent (3, and 7 by its emergency category) lead the actionable pending group, then the
        // earliest deadline, a missing deadline last; active work follows, then what can't be acted on.
        assertEquals(listOf(3L, 7L, 4L, 2L, 5L, 1L, 6L), orderTasks(tasks, "+05:30", 30).map { it.id })
    }
}
