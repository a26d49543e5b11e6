package com.obrelio.hotel

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private const val MetadataTtlMs = 60L * 1_000
private const val QueueCursor = "before"

class StaffModel(
    private val api: HotelApi,
    private val notifications: PlatformNotifications,
) {
    private val mutable = MutableStateFlow(StaffState())

    private var metadataExpires = 0L
    private var metadataBinding: String? = null
    private var pendingTask: Long? = null
    private var selectionRevision = 0L
    private var queuePages = 1

    suspend fun refresh(forceMetadata: Boolean) {
        val first = api.get("hotel_staff_desk")
        // Fails the refresh unless the staff id is positive.
        check(number(obj(first, "staff"), "id") > 0L) { "Hotel workspace response is incomplete. Sign in again or contact your hotel manager." }
        val capabilities = obj(mutable.value.snapshot, "capabilities")
        val staffId = number(obj(first, "staff"), "id")
        val initialOnline = number(obj(first, "staff"), "online") == 1L
        val initialTasks = rows(first, "tasks")
            .map { task -> Task(task).forStaff(staffId).forAvailability(initialOnline).raw }
        // Desk tasks are published before the metadata requests, keeping the previous
        // capabilities, so the desk shows without waiting on them.
        val early = JsonObject(
            first + ("tasks" to JsonArray(initialTasks)) + ("capabilities" to capabilities),
        )
        val restaurantId = number(obj(first, "property"), "restaurant_id")
        notifications.bindSession("$restaurantId:$staffId")
        // The offset is server time minus the local clock. For example, server 10_000 and local
        // 9_400 give +600. Without a server time, the previous offset is kept.
        val earlyOffset = serverDateMillis(text(first, "serverTime"))
            ?.let { it - Clock.System.now().toEpochMilliseconds() }
            ?: mutable.value.serverOffsetMillis
        mutable.update {
            it.copy(
                viewModelLoaded = true,
                lastUpdated = Clock.System.now().toEpochMilliseconds(),
                snapshot = early,
                serverOffsetMillis = earlyOffset,
            )
        }

        val metadataNow = Clock.System.now().toEpochMilliseconds()
        val currentBinding = "$restaurantId:$staffId"
        // Metadata reloads when forced, when the restaurant:staff binding changes, or when the 60
        // s TTL has passed.
        val freshMetadata = forceMetadata || metadataBinding != currentBinding || metadataNow >= metadataExpires
        val optional = if (freshMetadata) {
            refreshOptional("hotel_native_capabilities", obj(mutable.value.snapshot, "capabilities"))
        } else {
            obj(mutable.value.snapshot, "capabilities")
        }
        // The capabilities clock is only used when the desk response carried no server time.
        val capabilityServerTime = if (serverDateMillis(text(first, "serverTime")) == null && optional !== capabilities) {
            serverDateMillis(text(optional, "serverTime"))
        } else {
            null
        }
        val offset = capabilityServerTime?.minus(Clock.System.now().toEpochMilliseconds()) ?: earlyOffset
        val profile = if (freshMetadata) {
            refreshOptional("hotel_native_profile", mutable.value.profile)
        } else {
            mutable.value.profile
        }
        if (freshMetadata) {
            // The expiry counts from metadataNow, taken before the metadata requests.
            metadataExpires = metadataNow + MetadataTtlMs
            metadataBinding = currentBinding
        }
        var queue = first
        var nextCursor = ""
        if (number(optional, "apiVersion") >= 2L) {
            val queueRows = mutableListOf<JsonObject>()
            var page = 0
            do {
                val queuePage = api.get("hotel_native_queue", mapOf(QueueCursor to nextCursor))
                queueRows += rows(queuePage, "tasks")
                nextCursor = text(queuePage, "nextCursor")
                page++
            } while (nextCursor.isNotBlank() && page < queuePages)
            // Pages can overlap, so rows are deduplicated by id and the first occurrence is kept.
            queue = JsonObject(first + ("tasks" to JsonArray(queueRows.distinctBy { number(it, "id") })))
        }
        val queueStaffId = number(obj(queue, "staff"), "id")
        val queueOnline = number(obj(queue, "staff"), "online") == 1L
        val availabilityRows = rows(queue, "tasks").map { task ->
            Task(task).forStaff(queueStaffId).forAvailability(queueOnline).raw
        }
        queue = JsonObject(queue + ("tasks" to JsonArray(availabilityRows)))
        val finalWorkspace = JsonObject(queue + ("capabilities" to optional))

        rows(queue, "tasks")
            .map(::Task)
            .filterNot { it.pending }
            .forEach { notifications.dismissTask(it.id) }

        var restoredSelection: Task? = null
        val detailRevision = selectionRevision
        // A pending task takes priority over the current selection.
        val targetId = pendingTask ?: mutable.value.selected?.id
        if (targetId != null) {
            restoredSelection = try {
                val detail = api.get("hotel_native_detail", mapOf("alertId" to targetId.toString()))
                Task(obj(detail, "task")).forStaff(queueStaffId).forAvailability(queueOnline)
            } catch (e: ApiFailure) {
                // A forbidden or vanished task clears the selection instead of failing the refresh.
                if (e.sessionInvalid || e.status !in listOf(403, 404)) throw e
                null
            }
        }
        // selectionRevision was captured before the detail request suspended. If it changed
        // meanwhile, the fetched detail is stale, so the current selection and pendingTask are
        // kept.
        val appliedDetail = detailRevision == selectionRevision
        if (appliedDetail) pendingTask = null

        val pendingIds = rows(queue, "tasks").map(::Task)
            .filter { it.pending && it.actions.isNotEmpty() && queueOnline }.map(Task::id)
        // The second flag is true only when the whole queue was read or the staff member is
        // offline.
        notifications.reconcile(pendingIds, nextCursor.isBlank() || !queueOnline)

        mutable.update {
            it.copy(
                viewModelLoaded = true,
                audioPaused = notifications.audioPaused,
                backgroundVoiceSupported = notifications.supportsBackgroundVoice,
                nextCursor = nextCursor,
                lastUpdated = Clock.System.now().toEpochMilliseconds(),
                voiceEnabled = notifications.voiceEnabled,
                unreadCount = if (freshMetadata && optional !== capabilities && optional.containsKey("unreadCount")) number(optional, "unreadCount") else it.unreadCount,
                pendingFeedback = "",
                snapshot = finalWorkspace,
                profile = profile,
                serverOffsetMillis = offset,
                notificationStatus = notifications.status,
                notificationsEnabled = notifications.enabled,
                selected = if (appliedDetail) restoredSelection else it.selected,
            )
        }
    }

}
