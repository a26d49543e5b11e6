package com.obrelio.hotel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StaffModel {
    val api = HotelApi()
    internal val mutable = MutableStateFlow(StaffState())
    
    private var selectionRevision = 0L

    internal suspend fun openDetail(id: Long) {
        val revision = selectionRevision
        val response = api.get("hotel_native_detail", mapOf("alertId" to id.toString()))
        // A newer selection made while loading supersedes this response
        if (revision != selectionRevision) return
        mutable.update {
            it.copy(
                task = forAvailability(forStaff(Task(response.obj("task")), mutable.value.snapshot.obj("staff").number("id")), mutable.value.snapshot.obj("staff").number("online") == 1L)
            )
        }
    }
    fun availability(online: Boolean) = run {
        api.post("hotel_staff_desk_availability", buildJsonObject { put("online", online) })
        mutable.update { it.copy(snapshot = JsonObject(it.snapshot + ("staff" to JsonObject(it.snapshot.obj("staff") + ("online" to JsonPrimitive(if (online) 1 else 0)))))) }
        // The post has already gone through, so a failed refresh is reported without undoing the
        // local online flag.
        try {
            refresh()
        } catch (exception: Exception) {
            syncFailureAfterCommit(exception)
        }
    }
    fun loadRooms() = run {
        val response = api.get("hotel_native_rooms")
        mutable.update { it.copy(rooms = response.rows("rooms"), loadedPages = it.loadedPages + "Rooms") }
    }
    fun loadInbox(more: Boolean = false) = run {
        // An empty cursor asks for the first page, which replaces the list; more appends.
        val response = api.get("hotel_native_inbox", mapOf("before" to if (more) mutable.value.inboxCursor else ""))
        mutable.update {
            val rows = if (more) it.inbox + response.rows("events") else response.rows("events")
            it.copy(
                inbox = rows,
                inboxCursor = response.text("nextCursor"),
                // Without a server count, count the unread events of this page
                unreadCount = response.number("unreadCount").takeIf { response.containsKey("unreadCount") } ?: response.rows("events").count { event -> event.text("read_at").isBlank() }.toLong(),
                loadedPages = it.loadedPages + "Alerts"
            )
        }
    }
    fun readEvent(event: JsonObject) {
        // Bumping before the detail load makes any detail still loading for an earlier event
        // discard its response.
        selectionRevision += 1
        run {
        api.post("hotel_native_read", buildJsonObject { put("id", event.number("id")) })
        try {
            mutable.update {
                // An event not in the loaded inbox falls back to the passed object to decide
                // whether it was unread.
                val existing = it.inbox.firstOrNull { row -> row.number("id") == event.number("id") } ?: event
                val wasUnread = existing.text("read_at").isBlank()
                val rows = it.inbox.map { row ->
                    if (row.number("id") == event.number("id")) JsonObject(row + ("read_at" to JsonPrimitive("read"))) else row
                }
                it.copy(
                    inbox = rows,
                    unreadCount = (it.unreadCount - if (wasUnread) 1 else 0).coerceAtLeast(0)
                )
            }
            openDetail(event.number("alert_id"))
            mutable.update { it.copy(message = "") }
        } catch (exception: ApiFailure) {
            // Only a 403 or 404 on a valid session means the alert was handled or reassigned;
            // anything else propagates.
            if (exception.sessionInvalid || exception.status !in listOf(403, 404)) throw exception
            mutable.update {
                it.copy(
                    message = "This request was handled or reassigned. No action is available.",
                    task = null
                )
            }
        }
        }
    }
}
