/*
 * Holds the hotel staff app's screen state in one StateFlow and runs most user actions through
 * run, which queues each block behind one mutex on the main dispatcher, counts outstanding work
 * for the busy flag, and turns failures into an error message or, for an invalid session, a full
 * reset. refresh is the central sync: it loads the desk, publishes an early snapshot, then
 * refreshes capabilities and profile under a one-minute cache, pages the queue, restores the
 * selected task and reconciles notifications. authGeneration, selectionRevision and historyRequest
 * are counters captured before work and compared afterwards, so results started before a sign-out,
 * a newer selection or a newer history query are dropped. resume starts a fifteen-second polling
 * loop, and logout or expireSession clear session-bound fields before publishing a fresh
 * StaffState.
 */
package com.obrelio.hotel

import androidx.compose.runtime.Stable
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Capabilities and profile are fetched again at most once per minute for the same restaurant and
 * staff binding, unless refresh is called with forceMetadata.
 */
private const val MetadataTtlMs = 60L * 1_000
/**
 * Query parameter name under which refresh sends the queue cursor to hotel_native_queue.
 */
private const val QueueCursor = "before"

/** Tasks, completion, billing, guest/stay data, operations, and governed work. */
@Stable
class StaffModel(
    val api: HotelApi,
    val notifications: PlatformNotifications,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and Dispatchers.Main
     * runs every launched body on the main thread, where the plain var fields below are read and
     * written without locking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The initial state takes language and background-voice support from notifications; logout and
     * expireSession rebuild it the same way.
     */
    internal val mutable = MutableStateFlow(
        StaffState(
            uiLanguage = notifications.language,
            supportsBackgroundVoice = notifications.supportsBackgroundVoice
        )
    )
    val state: StateFlow<StaffState> = mutable.asStateFlow()
    /**
     * Held for the whole body of every run block, quiet or not, so two blocks never interleave
     * their network calls and state updates.
     */
    private val operations = Mutex()
    /**
     * Cleared on logout and session expiry, so ids never carry over to another sign-in.
     */
    internal val operationKeys = mutableMapOf<String, String>()
    /**
     * Most recent quiet run job; a non-quiet run cancels it before queueing its own work.
     */
    private var background: Job? = null
    private var polling: Job? = null
    /**
     * True from signInGoogle until googleCredential, googleCancelled or a failed run; while set,
     * busy stays on and a second sign-in is ignored.
     */
    private var chooserPending = false
    /**
     * The "restaurantId:staffId" pair the cached metadata belongs to; a different pair forces a
     * new fetch.
     */
    private var metadataBinding = ""
    private var registeredToken: String? = null
    /**
     * Epoch milliseconds before which registerToken returns without contacting the server.
     */
    private var registrationRetryAt = 0L
    private var registrationFailure = ""
    private var registeredAt = 0L
    /**
     * Insertion-ordered "alertId:stage" keys already sent, capped at 512 so the oldest is evicted
     * first.
     */
    private val observedReceipts = linkedSetOf<String>()
    private var receiptRetryAt = 0L
    /**
     * Task id opened by openTask whose detail the next refresh should load and select.
     */
    private var pendingTask: Long? = null
    /**
     * Incremented on logout and session expiry; run and googleCredential compare a captured copy
     * to drop stale work.
     */
    var authGeneration = 0L
        private set
    /**
     * Incremented on every selection change; refresh and openDetail only apply a loaded detail if
     * it is unchanged since the request started.
     */
    private var selectionRevision = 0L
    internal var historyRequest = 0
    internal var historyQuery: Map<String, String> = emptyMap()
    private var historyFilter = emptyMap<String, String>()
    private var deviceHealthPermission: String? = null
    private var deviceHealthNextAt = 0L
    /**
     * Number of non-quiet run blocks started but not finished; busy is shown while it is above
     * zero.
     */
    private var queued = 0
    /**
     * How many queue pages refresh fetches again; loadMoreTasks raises it, logout and expiry reset
     * it to 1.
     */
    private var queuePages = 1
    private var pushToken: String? = null
    private var pushPlatform = "android"
    private var lastRetry: (suspend () -> Unit)? = null
    private var retryResource = "Home"
    /**
     * Name of the visible page; chooses what refreshPage and refreshOperationalPage reload.
     */
    var resource = "Home"
    private var metadataExpires = 0L

    /**
     * UI callbacks assigned by the host; dispose clears them all.
     */
    var backAction: (() -> Unit)? = null
    var googleLauncher: ((String, String) -> Unit)? = null
    var photoLauncher: (() -> Unit)? = null
    var signedOut: (() -> Unit)? = null
    var shareLauncher: (suspend (JsonObject, String) -> Unit)? = null

    fun googleCancelled() {
        chooserPending = false
        // After a cancelled chooser, the busy indicator stays on only while queued work
        // remains.
        mutable.update { it.copy(busy = queued > 0) }
    }

    fun back() {
        backAction?.invoke()
    }

    fun dismissFeedback() = mutable.update { it.copy(completedTask = null, feedback = "") }
    val appVersion: String get() = notifications.appVersion

    fun platformError(message: String) {
        mutable.update { it.copy(error = message) }
    }

    /**
     * chooserPending is set before run, so run's finally keeps busy on until the chooser reports
     * back; if the challenge step throws, run's catch resets it.
     */
    fun signInGoogle() {
        if (chooserPending || mutable.value.busy) return
        chooserPending = true
        run {
            val challenge = api.post("hotel_native_google_challenge")
            val launcher = googleLauncher ?: error("Google sign-in is unavailable on this device.")
            val clientId = challenge.text("clientId").trim()
            // A client id without the Google suffix or a blank nonce throws here, and run shows
            // the message as the error.
            require(clientId.endsWith(".apps.googleusercontent.com") && challenge.text("nonce").isNotBlank()) {
                "Google sign-in configuration could not load. Check your connection and try again."
            }
            launcher(clientId, challenge.text("nonce"))
        }
    }

    /**
     * The default is the current generation, so only a caller that captured an earlier generation
     * can have its credential rejected.
     */
    fun googleCredential(token: String, generation: Long = authGeneration) {
        // Credentials from an earlier auth generation are dropped.
        if (generation != authGeneration) return
        chooserPending = false
        run {
            api.post("hotel_native_google_login", buildJsonObject { put("credential", token) })
            refresh()
            notifications.requestPermission()
            registerToken()
        }
    }

    /**
     * busy is also set inside the block, so it stays true until the explicit reset in finally,
     * even while the queued counter settles.
     */
    fun uploadPhoto(jpegBase64: String) {
        run {
            mutable.update { it.copy(busy = true) }
            try {
                val result = api.post("hotel_native_avatar", buildJsonObject { put("jpegBase64", jpegBase64) })
                mutable.update {
                    it.copy(
                        feedback = "Profile photo updated",
                        profile = if (result.text("avatarUrl").isNotBlank()) {
                            JsonObject(it.profile + ("avatarUrl" to JsonPrimitive(result.text("avatarUrl"))))
                        } else {
                            it.profile
                        },
                    )
                }
                // The upload is already committed; a failed refresh is reported separately.
                try {
                    refresh()
                } catch (e: Exception) {
                    syncFailureAfterCommit(e)
                }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Clearing registeredToken and the retry time makes the next registerToken post again, as a
     * registration or a deletion depending on the new setting.
     */
    fun notificationPreference(enabled: Boolean) {
        notifications.enabled = enabled
        mutable.update { it.copy(notificationsEnabled = notifications.enabled, notificationStatus = notifications.status) }
        registeredToken = null
        registrationRetryAt = 0L
        if (mutable.value.signedIn) run { registerToken() }
    }
    fun reviewNotifications() { notifications.openSettings(); mutable.update { it.copy(notificationStatus = notifications.status) } }

    /**
     * Keeps the saved date, status and range filters and replaces only the query; category comes
     * from loadHistory's default, the previous value.
     */
    fun historySearch(query: String) { loadHistory(date = historyFilter["date"].orEmpty(), status = historyFilter["status"].orEmpty(), from = historyFilter["from"].orEmpty(), to = historyFilter["to"].orEmpty(), query = query) }
    fun language(value: String) { notifications.language = value; mutable.update { it.copy(uiLanguage = notifications.language) } }

    fun voicePreference(enabled: Boolean) { notifications.voiceEnabled = enabled; mutable.update { it.copy(voiceEnabled = notifications.voiceEnabled) } }
    /**
     * Sends a test only when notifications are enabled and the status is one of the two accepted
     * values; otherwise the status itself is shown as feedback.
     */
    fun testAlert() {
        if (!notifications.enabled) { mutable.update { it.copy(feedback = "Enable request notifications before testing.") }; return }
        if (notifications.status !in setOf("Enabled", "Test permissions")) { mutable.update { it.copy(feedback = notifications.status) }; return }
        notifications.testAlert(); mutable.update { it.copy(feedback = "Test notification sent. Check this phone for sound and vibration.") }
    }
    /**
     * The shared text carries ids, flags and the last sync time; the push error is reduced to a
     * true or false.
     */
    fun shareDiagnostics() { val s = mutable.value; notifications.shareDiagnostics("ObreLio Hotel Staff ${appVersion}\nHotel ID: ${number(obj(s.snapshot, "property"), "restaurant_id")}\nStaff ID: ${number(obj(s.snapshot, "staff"), "id")}\nNotification status: ${s.notificationStatus}\nPush registration issue: ${s.pushError.isNotBlank()}\nAI voice preference: ${s.voiceEnabled}\nLast sync (UTC milliseconds): ${s.lastSyncMillis}\nNo credentials, email or guest data included.") }
    fun resumeAlertAudio() { notifications.resumeAudio(); retry() }

    /**
     * Home and any unlisted page fall back to retry, which forces a metadata refresh and a token
     * registration.
     */
    fun refreshPage() {
        when (resource) {
            "History" -> loadHistory(date = historyFilter["date"].orEmpty(), status = historyFilter["status"].orEmpty(), from = historyFilter["from"].orEmpty(), to = historyFilter["to"].orEmpty())
            "Supervisor" -> loadSupervisor()
            "Billing" -> loadBilling()
            "Rooms" -> loadRooms()
            "Alerts" -> loadInbox()
            "Operations" -> loadOperations()
            else -> retry()
        }
    }
    fun retryFailed() = refreshPage()

    // One random hex id per key, reused on repeated calls with the same key
    internal fun operationId(key: String) = operationKeys.getOrPut(key) { Random.nextBytes(24).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') } }

    /**
     * A quiet call is skipped while any non-quiet work is queued or an earlier quiet job is still
     * active, so polling never stacks up.
     */
    fun run(quiet: Boolean = false, block: suspend () -> Unit) {
        if (quiet && (queued > 0 || background?.isActive == true)) return
        if (!quiet) {
            background?.cancel()
            queued += 1
            mutable.update {
                it.copy(
                    busy = true,
                )
            }
        }
        // Captured before launch, so a logout between queueing and running turns the block into a
        // no-op.
        val generation = authGeneration
        val job = scope.launch {
            try {
                operations.withLock {
                    // Work started under an earlier sign-in is dropped.
                    if (generation != authGeneration) return@withLock
                    if (quiet) {
                        mutable.update { it.copy(refreshing = true) }
                    } else {
                        mutable.update { it.copy(error = "", feedback = "") }
                    }
                    try {
                        block()
                        if (!quiet) lastRetry = null
                    } catch (error: Exception) {
                        // Cancellation is rethrown so the coroutine ends normally and the finally
                        // still runs.
                        if (error is CancellationException) throw error
                        // An invalid session resets everything through expireSession; any other
                        // failure becomes the visible error text.
                        if (error is ApiFailure && error.sessionInvalid) {
                            expireSession(error.message ?: "Sign in again")
                        } else {
                            chooserPending = false
                            lastRetry = null
                            retryResource = resource
                            mutable.update { it.copy(error = connectionMessage(error)) }
                        }
                    }
                }
            } finally {
                // Only the generation that queued the work touches the counters, because logout
                // and expiry already set queued to 0. With two queued actions, the first to finish
                // leaves queued at 1 and busy on.
                if (quiet) {
                    if (generation == authGeneration) mutable.update { it.copy(refreshing = false) }
                } else if (generation == authGeneration) {
                    queued = (queued - 1).coerceAtLeast(0)
                    mutable.update {
                        it.copy(
                            busy = queued > 0 || chooserPending,
                        )
                    }
                }
            }
        }
        // Only quiet jobs are kept, so a non-quiet run can cancel a running poll.
        if (quiet) background = job
    }

    /**
     * restoreSession is launched as its own coroutine inside the block, so it runs outside the
     * operations lock and after the desk refresh is under way.
     */
    fun restore() = run {
        if (api.hasSession) {
            refresh()
            registerToken()
        }
        scope.launch { restoreSession() }
    }

    fun requestCode(email: String) = run { requestCodeFor(email) }

    /**
     * Server timers are in seconds and fall back to 45 and 600 when missing or not positive. With
     * resendIn 30 at time N the resend opens at N plus 30000; with resendIn 0 it opens at N plus
     * 45000.
     */
    internal fun setChallenge(result: JsonObject) {
        val now = Clock.System.now().toEpochMilliseconds()
        mutable.update {
            it.copy(
                challenge = result.text("challengeId"),
                resendAtMillis = now + (result.number("resendIn").takeIf { value -> value > 0 } ?: 45L) * 1_000,
                codeExpiresMillis = now + (result.number("expiresIn").takeIf { value -> value > 0 } ?: 600L) * 1_000,
                feedback = "Code sent to ${result.text("maskedEmail")}",
            )
        }
    }

    /**
     * Rejects an early resend with a message instead of calling the server.
     */
    fun resendCode() = run {
        check(Clock.System.now().toEpochMilliseconds() >= mutable.value.resendAtMillis) {
            "Please wait before requesting a new code."
        }
        setChallenge(api.post("resend_auth_otp"))
    }

    // Confirms the one-time code for the current challenge, then reloads data and registers for push.
    fun verify(code: String) = run {
        api.post("verify_auth_otp", buildJsonObject {
            put("challengeId", mutable.value.challenge)
            put("otp", code)
        })
        refresh()
        notifications.requestPermission()
        registerToken()
    }

    // Drops all session-bound state and publishes a fresh state carrying the given message.
    private fun expireSession(message: String) {
        // The generation is raised first so every in-flight run block and its finally skip their
        // updates.
        authGeneration += 1; metadataExpires = 0; metadataBinding = ""; chooserPending = false
        polling?.cancel(); background?.cancel(); queued = 0; historyRequest += 1
        historyFilter = emptyMap(); historyQuery = emptyMap(); selectionRevision += 1
        pendingTask = null; queuePages = 1; operationKeys.clear(); observedReceipts.clear()
        registeredToken = null; resource = "Home"; api.clearSession(); notifications.clear()
        signedOut?.invoke()
        // The whole state is replaced, not copied, so nothing from the expired session remains
        // visible besides the message.
        mutable.value = StaffState(feedback = message, uiLanguage = notifications.language, supportsBackgroundVoice = notifications.supportsBackgroundVoice)
    }

    /**
     * Publishes the desk response immediately, then builds the final workspace from metadata,
     * queue pages and the selected task's detail, publishing it in one update.
     */
    suspend fun refresh(forceMetadata: Boolean = false) {
        val first = api.get("hotel_staff_desk")
        // A missing or zero staff id fails the whole refresh with a sign-in message.
        check(number(obj(first, "staff"), "id") > 0L) { "Hotel workspace response is incomplete. Sign in again or contact your hotel manager." }
        // The capabilities of the previous snapshot are carried into the early snapshot so feature
        // flags stay visible while metadata reloads.
        val capabilities = obj(mutable.value.snapshot, "capabilities")
        val staffId = number(obj(first, "staff"), "id")
        val initialOnline = number(obj(first, "staff"), "online") == 1L
        // Each task is adjusted for the signed-in staff member and their online flag before it is
        // shown.
        val initialTasks = rows(first, "tasks")
            .map { task -> Task(task).forStaff(staffId).forAvailability(initialOnline).raw }
        val early = JsonObject(
            first + ("tasks" to JsonArray(initialTasks)) + ("capabilities" to capabilities),
        )
        val restaurantId = number(obj(first, "property"), "restaurant_id")
        notifications.bindSession("$restaurantId:$staffId")
        // Offset is server time minus local time; server 1,000,500 against local 1,000,000 gives
        // 500. Without a parsable server time the previous offset is kept.
        val earlyOffset = serverDateMillis(text(first, "serverTime"))
            ?.let { it - Clock.System.now().toEpochMilliseconds() }
            ?: mutable.value.serverOffsetMillis
        mutable.update {
            it.copy(
                signedIn = true,
                lastSyncMillis = Clock.System.now().toEpochMilliseconds(),
                snapshot = early,
                serverOffsetMillis = earlyOffset,
            )
        }

        val metadataNow = Clock.System.now().toEpochMilliseconds()
        val currentBinding = "$restaurantId:$staffId"
        // Metadata is fetched when forced, when the restaurant or staff changed, or when the
        // one-minute expiry has passed.
        val freshMetadata = forceMetadata || metadataBinding != currentBinding || metadataNow >= metadataExpires
        val optional = if (freshMetadata) {
            // refreshOptional returns the passed object itself on timeout or failure, which the
            // later identity checks against capabilities rely on.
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
            // The expiry is set whenever a fetch was attempted, even if refreshOptional fell back
            // to the previous values.
            metadataExpires = metadataNow + MetadataTtlMs
            metadataBinding = currentBinding
        }
        var queue = first
        var nextCursor = ""
        // Servers at apiVersion 2 or above page the queue separately; older ones keep the desk's
        // own task list.
        if (number(optional, "apiVersion") >= 2L) {
            val queueRows = mutableListOf<JsonObject>()
            var page = 0
            // Fetches up to queuePages pages. With queuePages 2, the first call sends an empty
            // cursor and gets "c1", the second sends "c1"; the loop then stops and the remaining
            // cursor is kept for loadMoreTasks.
            do {
                val queuePage = api.get("hotel_native_queue", mapOf(QueueCursor to nextCursor))
                queueRows += rows(queuePage, "tasks")
                nextCursor = text(queuePage, "nextCursor")
                page++
            } while (nextCursor.isNotBlank() && page < queuePages)
            // Rows repeated across pages keep their first occurrence by id; the staff and property
            // fields still come from the desk response.
            queue = JsonObject(first + ("tasks" to JsonArray(queueRows.distinctBy { number(it, "id") })))
        }
        val queueStaffId = number(obj(queue, "staff"), "id")
        val queueOnline = number(obj(queue, "staff"), "online") == 1L
        val availabilityRows = rows(queue, "tasks").map { task ->
            Task(task).forStaff(queueStaffId).forAvailability(queueOnline).raw
        }
        queue = JsonObject(queue + ("tasks" to JsonArray(availabilityRows)))
        val finalWorkspace = JsonObject(queue + ("capabilities" to optional))

        // Notifications are dismissed for every task that is no longer pending.
        rows(queue, "tasks")
            .map(::Task)
            .filterNot { it.pending }
            .forEach { notifications.dismissTask(it.id) }

        var restoredSelection: Task? = null
        // Captured before the detail request so a selection made during the request wins.
        val detailRevision = selectionRevision
        // A task opened from a notification takes priority over the current selection.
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
        // When the selection changed meanwhile, pendingTask is kept and the selected task is left
        // alone in the final update.
        val appliedDetail = detailRevision == selectionRevision
        if (appliedDetail) pendingTask = null

        // Only pending tasks with available actions count, and none while the staff member is
        // offline.
        val pendingIds = rows(queue, "tasks").map(::Task)
            .filter { it.pending && it.actions.isNotEmpty() && queueOnline }.map(Task::id)
        // The flag is true when the whole queue was loaded or the staff member is offline.
        notifications.reconcile(pendingIds, nextCursor.isBlank() || !queueOnline)

        // unreadCount is taken from capabilities only when they were freshly fetched and include
        // the field; otherwise the previous count stays.
        mutable.update {
            it.copy(
                signedIn = true,
                audioPaused = notifications.audioPaused,
                supportsBackgroundVoice = notifications.supportsBackgroundVoice,
                queueCursor = nextCursor,
                lastSyncMillis = Clock.System.now().toEpochMilliseconds(),
                voiceEnabled = notifications.voiceEnabled,
                unreadCount = if (freshMetadata && optional !== capabilities && optional.containsKey("unreadCount")) number(optional, "unreadCount") else it.unreadCount,
                snapshot = finalWorkspace,
                profile = profile,
                serverOffsetMillis = offset,
                notificationStatus = notifications.status,
                notificationsEnabled = notifications.enabled,
                selected = if (appliedDetail) restoredSelection else it.selected,
            )
        }
    }

    /**
     * Reads the page and loaded views before refreshing, so a page switch during the refresh does
     * not change which extra views are reloaded in this tick.
     */
    private fun pollBlock(model: StaffModel): suspend () -> Unit = {
        val current = model.mutable.value
        val pollResource = model.resource
        // The desk refreshes on every tick; a loaded operations view is kept fresh off its page,
        // and the visible page reloads.
        val needsOpeningTasks =
            "Operations" in current.loadedPages && pollResource != "Operations"
        model.refresh()
        if (needsOpeningTasks) {
            // Falls back to the current operations view if the request times out or fails.
            val opening = model.refreshOptional("hotel_native_operations", current.operationsView)
            model.mutable.update { state ->
                state.copy(operationsView = opening, loadedPages = state.loadedPages + "Operations")
            }
        }
        model.refreshOperationalPage()
    }

    // Falls back to the previous value on timeout or on any non-fatal failure.
    internal suspend fun refreshOptional(action: String, previous: JsonObject): JsonObject =
        try {
            // Three seconds at most; withTimeoutOrNull yields null on timeout, which also maps to
            // previous.
            withTimeoutOrNull(3_000) { refreshOptional(action) } ?: previous
        } catch (e: Exception) {
            // Cancellation and an invalid session still propagate so run can stop or expire the
            // session.
            if (e is CancellationException || (e as? ApiFailure)?.sessionInvalid == true) throw e
            previous
        }

    /**
     * Cancels any earlier loop first, so calling resume twice leaves one loop.
     */
    fun resume() {
        polling?.cancel()
        polling = scope.launch {
            while (isActive) {
                val current = mutable.value
                // Polls every fifteen seconds only while signed in and idle; run itself also skips
                // the tick if other work is queued.
                if (current.signedIn && !current.busy) run(true, pollBlock(this@StaffModel))
                delay(15_000)
            }
        }
        // An immediate quiet refresh runs on resume rather than waiting for the first tick.
        if (mutable.value.signedIn) run(true) { resumeRefresh() }
    }

    /**
     * Only Billing and Operations reload here; other pages are left as loaded.
     */
    internal suspend fun refreshOperationalPage() {
        when (resource) {
            "Billing" -> {
                // Uses the billing filters saved in the state, so polling repeats the user's last
                // query.
                val r = api.get(
                    "hotel_native_billing",
                    mapOf(
                        "status" to billingStatus,
                        "tableId" to billingRoom.toString(),
                        "stayKey" to billingStay,
                    ),
                )
                mutable.update { it.copy(loadedPages = it.loadedPages + "Billing", billing = r) }
            }
            "Operations" -> {
                val r = api.get("hotel_native_operations")
                mutable.update { it.copy(loadedPages = it.loadedPages + "Operations", operationsView = r) }
            }
        }
    }

    fun pause() {
        polling?.cancel()
    }

    /**
     * Forces capabilities and profile to reload regardless of the one-minute cache.
     */
    fun retry() = run {
        refresh(true)
        registerToken()
    }

    /**
     * Clearing pendingTask stops a pending refresh from replacing this choice.
     */
    fun select(task: Task?) {
        selectionRevision += 1
        pendingTask = null
        mutable.update { it.copy(selected = task) }
    }

    /**
     * pendingTask makes the following refresh load and select this task.
     */
    fun openTask(id: Long) {
        selectionRevision += 1
        pendingTask = id
        recordReceipt(id, "opened")
        if (mutable.value.signedIn) run { refresh() }
    }

    /**
     * Called after a write already succeeded; only cancellation and an invalid session escape,
     * every other failure becomes a notice.
     */
    internal fun syncFailureAfterCommit(error: Exception) {
        if (error is CancellationException || (error as? ApiFailure)?.sessionInvalid == true) throw error
        mutable.update { it.copy(feedback = "Update saved. Could not refresh the latest details. Retry refresh when connected.") }
    }

    /**
     * Ignored while busy so double taps don't send the same action twice.
     */
    fun act(task: Task, op: String, reason: String = "", etaMinutes: Int = 0, prepMinutes: Int = 0) {
        if (mutable.value.busy) return
        // Non-food tasks are completed through completeService so the charge choice is recorded.
        if (op == "complete" && !task.isFood) {
            platformError("Choose complimentary or chargeable in the completion popup.")
            return
        }
        run {
            mutable.update { it.copy(actionTaskId = task.id, actionOp = op, completedTask = null) }
            try {
                // On failure the queue is refreshed to show the server's current state, sync
                // errors other than cancellation or an invalid session are dropped, and the
                // action's own error is rethrown.
                val result: JsonObject = try {
                    api.action(task, op, reason, etaMinutes, prepMinutes)
                } catch (ex: Exception) {
                    if (ex is CancellationException) throw ex
                    try {
                        refresh()
                    } catch (sync: Exception) {
                        if (sync is CancellationException || (sync is ApiFailure && sync.sessionInvalid)) throw sync
                    }
                    throw ex
                }
                notifications.dismissTask(task.id)
                val canonical = result.text("canonicalState")
                // The local patch is applied only for one of these known states; any other value
                // leaves the task until the refresh below.
                if (canonical in setOf("pending", "escalated_l1", "escalated_l2", "expired", "accepted", "in_progress", "completed", "cancelled")) {
                    val patch = buildJsonObject {
                        put("state", canonical)
                        if (result.text("orderStatus").isNotBlank()) put("order_status", result.text("orderStatus"))
                        if (result.text("deliveryStatus").isNotBlank()) put("delivery_status", result.text("deliveryStatus"))
                        // A replayed result means the action was already applied, so the task is
                        // marked as not actionable.
                        if (result.text("replayed") == "true") put("canAct", false)
                        // A fresh accept is attributed to the signed-in staff member's id.
                        if (op == "accept" && result.text("replayed") != "true") put("accepted_by_staff_id", number(obj(mutable.value.snapshot, "staff"), "id"))
                    }
                    val updated = Task(JsonObject(task.raw + patch))
                    mutable.update { current ->
                        val newSelected = if (current.selected?.id == task.id) updated else current.selected
                        // Completed and cancelled tasks are removed from the snapshot's list at
                        // once.
                        val tasks = rows(current.snapshot, "tasks").map { if (number(it, "id") == task.id) updated.raw else it }.filterNot { it.text("state") in setOf("completed", "cancelled") }
                        current.copy(snapshot = JsonObject(current.snapshot + ("tasks" to JsonArray(tasks))), selected = newSelected)
                    }
                }
                val message = when (op) {
                    "accept" -> "Accepted — ready to start"; "start" -> "Work started"; "complete" -> "Task completed"
                    "ready" -> "Order ready for delivery"; "dispatch" -> "Order on the way to the room"
                    "deliver" -> "Task completed"; "decline" -> "Assistance requested"
                    else -> "Request updated"
                }
                mutable.update { it.copy(feedback = message) }
                try {
                    refresh()
                } catch (ex: Exception) {
                    syncFailureAfterCommit(ex)
                }
                // The refreshed selection is used if it already shows completion; otherwise the
                // task is copied with state "completed", then the selection closes and the summary
                // shows until dismissFeedback.
                if (canonical == "completed") {
                    val done = mutable.value.selected?.takeIf { it.id == task.id && it.state == "completed" }
                        ?: Task(JsonObject(task.raw + ("state" to JsonPrimitive("completed"))))
                    if (mutable.value.selected?.id == task.id) select(null)
                    mutable.update { it.copy(completedTask = done) }
                }
            } finally { mutable.update { it.copy(actionTaskId = null, actionOp = "") } }
        }
    }

    fun remark(task: Task, remark: String) { run { remarkTask(task, remark) } }

    /**
     * Loads one task's detail into the selection, adjusted for the current staff member and online
     * flag.
     */
    internal suspend fun openDetail(id: Long) {
        val revision = selectionRevision
        val response = api.get("hotel_native_detail", mapOf("alertId" to id.toString()))
        // A newer selection made while loading supersedes this response
        if (revision != selectionRevision) return
        mutable.update {
            it.copy(
                selected = Task(response.obj("task")).forStaff(mutable.value.snapshot.obj("staff").number("id")).forAvailability(mutable.value.snapshot.obj("staff").number("online") == 1L)
            )
        }
    }
    /**
     * The online flag is patched locally as 1 or 0 right after the post, before the refresh
     * confirms it.
     */
    fun availability(online: Boolean) = run {
        api.post("hotel_staff_desk_availability", buildJsonObject { put("online", online) })
        mutable.update { it.copy(snapshot = JsonObject(it.snapshot + ("staff" to JsonObject(it.snapshot.obj("staff") + ("online" to JsonPrimitive(if (online) 1 else 0)))))) }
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
    /**
     * With more, the next page is appended after the current events using the saved cursor;
     * otherwise the list is replaced from the first page.
     */
    fun loadInbox(more: Boolean = false) = run {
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
    /**
     * selectionRevision is raised before run, so a refresh already in progress does not overwrite
     * the detail this event opens.
     */
    fun readEvent(event: JsonObject) {
        selectionRevision += 1
        run {
        api.post("hotel_native_read", buildJsonObject { put("id", event.number("id")) })
        try {
            mutable.update {
                val existing = it.inbox.firstOrNull { row -> row.number("id") == event.number("id") } ?: event
                // Only an unread event lowers the count; an unread count of 1 becomes 0, an
                // already read event leaves it, and the count never goes below zero.
                val wasUnread = existing.text("read_at").isBlank()
                val rows = it.inbox.map { row ->
                    if (row.number("id") == event.number("id")) JsonObject(row + ("read_at" to JsonPrimitive("read"))) else row
                }
                it.copy(
                    inbox = rows,
                    unreadCount = (it.unreadCount - if (wasUnread) 1 else 0).coerceAtLeast(0)
                )
            }
            // A 403 or 404 while loading the detail shows a notice and clears the selection
            // instead of an error.
            openDetail(event.number("alert_id"))
            mutable.update { it.copy(feedback = "") }
        } catch (exception: ApiFailure) {
            if (exception.sessionInvalid || exception.status !in listOf(403, 404)) throw exception
            mutable.update {
                it.copy(
                    feedback = "This request was handled or reassigned. No action is available.",
                    selected = null
                )
            }
        }
        }
    }

    /**
     * Query and category default to the saved values, while date, status, from and to reset to
     * empty unless passed.
     */
    fun loadHistory(
        more: Boolean = false,
        date: String = "",
        status: String = "",
        from: String = "",
        to: String = "",
        query: String = historyFilter["query"] ?: "",
        category: String = historyFilter["category"] ?: "",
    ) {
        val filters = mapOf("date" to date, "status" to status, "from" to from, "to" to to, "query" to query, "category" to category)
        historyFilter = filters
        // The counter is raised before run, so a request still waiting behind the lock is already
        // superseded.
        historyRequest++
        // Responses of superseded requests are dropped.
        val request = historyRequest
        run {
            loadHistoryPage(more, filters, request)
        }
    }

    /**
     * The next page uses the cursor stored in the last supervisor response.
     */
    fun loadSupervisor(more: Boolean = false) {
        run {
            val r = api.get(
                "hotel_native_supervisor",
                mapOf("before" to if (more) mutable.value.supervisor.text("nextCursor") else ""),
            )
            mutable.update {
                // A further page is appended to the tasks already shown, without duplicates.
                val combined = if (more) {
                    val tasks = (it.supervisor.rows("tasks") + r.rows("tasks")).distinctBy { row -> row.number("id") }
                    JsonObject(r + ("tasks" to JsonArray(tasks)))
                } else {
                    r
                }
                it.copy(loadedPages = it.loadedPages + "Supervisor", supervisor = combined)
            }
        }
    }

    /**
     * A blank cursor means no further pages, so nothing is requested.
     */
    fun loadMoreTasks() {
        run {
            val cursor = mutable.value.queueCursor
            if (cursor.isBlank()) return@run
            val r = api.get("hotel_native_queue", mapOf("before" to cursor))
            // Raising queuePages makes later refreshes fetch this page again instead of dropping
            // it.
            queuePages++
            val old = mutable.value.snapshot
            // Existing tasks keep their place and win over duplicates from the new page.
            val tasks = (old.rows("tasks") + r.rows("tasks"))
                .map {
                    Task(it)
                        .forStaff(old.obj("staff").number("id"))
                        .forAvailability(old.obj("staff").number("online") == 1L)
                }
                .distinctBy { it.id }
            mutable.update {
                it.copy(
                    queueCursor = r.text("nextCursor"),
                    snapshot = JsonObject(old + ("tasks" to JsonArray(tasks.map { task -> task.raw }))),
                )
            }
        }
    }

    /**
     * After the server call, every inbox row is stamped as read and the count drops to zero.
     */
    fun markAllRead() {
        run {
            api.post("hotel_native_read_all")
            mutable.update { state ->
                state.copy(
                    unreadCount = 0L,
                    inbox = state.inbox.map { e -> JsonObject(e + ("read_at" to JsonPrimitive("read"))) },
                )
            }
        }
    }

    fun reassign(task: JsonObject, staffId: Long, reason: String = "") {
        run {
            reassignTask(task, staffId, reason)
        }
    }

    /**
     * Sends nothing without a push token, for a stage already sent, or during the one-minute
     * backoff after a failure.
     */
    fun recordReceipt(alertId: Long, stage: String) {
        scope.launch {
            val token = pushToken ?: return@launch
            val key = "$alertId:$stage"
            val now = Clock.System.now().toEpochMilliseconds()
            if (observedReceipts.contains(key) || now < receiptRetryAt) return@launch
            observedReceipts.add(key)
            // Keeps only the most recent receipts.
            if (observedReceipts.size > 512) {
                // At 513 entries the oldest key is removed, leaving 512.
                observedReceipts.remove(observedReceipts.first())
            }
            try {
                withTimeout(2_500L) {
                    // The three-argument recordReceipt sends the receipt, bounded to 2.5 seconds.
                    recordReceipt(alertId, stage, token)
                }
            } catch (e: Exception) {
                // A failed receipt may be sent again, but not before a minute has passed.
                observedReceipts.remove(key)
                receiptRetryAt = now + 60_000
                // Timeouts and other failures are swallowed; only a real cancellation is rethrown.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
            }
        }
    }

    /**
     * A different token resets registration and health state so the new token is registered and
     * reported from scratch.
     */
    fun token(value: String, platform: String) {
        if (pushToken != value) {
            observedReceipts.clear()
            registeredToken = null
            registrationRetryAt = 0L
            deviceHealthNextAt = 0L
            deviceHealthPermission = null
        }
        pushToken = value
        pushPlatform = platform
        // Registers at once only when signed in and idle; otherwise the next refresh path calls
        // registerToken.
        if (mutable.value.signedIn && !mutable.value.busy) {
            run { registerToken() }
        }
    }

    /**
     * Does nothing without a token or during backoff; a token re-registered within 24 hours only
     * reports device health.
     */
    internal suspend fun registerToken() {
        val token = pushToken ?: return
        val now = Clock.System.now().toEpochMilliseconds()
        if (now < registrationRetryAt) return
        // A token registered within the last day only needs a health report.
        if (registeredToken == token && now - registeredAt < 86_400_000L) {
            reportDeviceHealth(token, now)
            return
        }
        try {
            // With notifications enabled the token is registered; with them off it is removed from
            // the server.
            if (notifications.enabled) {
                api.post("hotel_native_device", buildJsonObject {
                    put("token", token)
                    put("platform", pushPlatform)
                })
            } else {
                api.post("hotel_native_device_delete", buildJsonObject { put("token", token) })
            }
            registeredToken = token
            registeredAt = now
            deviceHealthNextAt = 0L
            registrationFailure = ""
            registrationRetryAt = 0L
            mutable.update { it.copy(pushError = "") }
            reportDeviceHealth(token, now)
        } catch (e: Exception) {
            if (e is CancellationException || e is ApiFailure && e.sessionInvalid) throw e
            registrationFailure = "Push registration pending. Retry when connected or contact your hotel manager."
            // Back off for a minute before the next attempt.
            registrationRetryAt = Clock.System.now().toEpochMilliseconds() + 60_000
            mutable.update { it.copy(pushError = registrationFailure) }
        }
    }

    /**
     * Runs only when notifications are enabled and the capabilities flag is the text "true".
     */
    private suspend fun reportDeviceHealth(token: String, now: Long) {
        if (!notifications.enabled ||
            mutable.value.snapshot.obj("capabilities").text("deviceHealthEnabled") != "true"
        ) return
        val permission = diagnosticNotificationPermission(notifications.status)
        // A changed permission bypasses the throttle; the same permission waits for the next
        // allowed time.
        if (deviceHealthPermission == permission && now < deviceHealthNextAt) return
        deviceHealthPermission = permission
        // Set before the call, so a failure retries after one minute; success at T moves the next
        // report to T plus 900000, fifteen minutes.
        deviceHealthNextAt = now + 60_000
        try {
            withTimeout(2_500L) {
                api.post("hotel_native_device_health", buildJsonObject {
                    put("token", token)
                    put("notificationPermission", permission)
                })
            }
            deviceHealthNextAt = now + 900_000
        } catch (e: Exception) {
            // Timeouts and ordinary failures are ignored; real cancellation and invalid sessions propagate.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            if (e is ApiFailure && e.sessionInvalid) throw e
        }
    }

    fun logoutLocal() {
        logout()
    }

    /**
     * Differs from expireSession by cancelling every child of the scope, clearing lastRetry,
     * passing the push token to localLogout and publishing no message.
     */
    fun logout() {
        authGeneration++
        metadataExpires = 0L; metadataBinding = ""; chooserPending = false
        // cancelChildren stops all running work while the scope itself stays usable for later
        // launches.
        polling?.cancel(); background?.cancel(); scope.coroutineContext.cancelChildren()
        queued = 0; historyRequest++; historyFilter = emptyMap(); historyQuery = emptyMap(); resource = "Home"
        api.localLogout(pushToken); registeredToken = null
        queuePages = 1; operationKeys.clear(); selectionRevision++; pendingTask = null
        observedReceipts.clear(); lastRetry = null; notifications.clear()
        signedOut?.invoke()
        mutable.value = StaffState(uiLanguage = notifications.language,
            supportsBackgroundVoice = notifications.supportsBackgroundVoice)
        // Launched after the cancellation so it survives it; any failure of retryRevocation is
        // ignored.
        scope.launch { runCatching { api.retryRevocation() } }
    }

    fun closeSummary() { mutable.update { it.copy(summary = null) } }

    /**
     * When the summary route is missing, a service summary without guest data is built from the
     * task detail; other kinds fail with a message.
     */
    internal suspend fun freshSummary(type: String, id: Long, includeGuest: Boolean, alertId: Long = 0L): JsonObject =
        try {
            obj(api.get("hotel_native_summary", mapOf("sourceType" to type, "sourceId" to id.toString(), "includeGuest" to includeGuest.toString())), "summary")
        } catch (e: ApiFailure) {
            if (!missingSummaryRoute(e)) throw e
            if (type != "service" || includeGuest) {
                throw IllegalStateException("Saved-charge sharing needs the Hotel server update. No charge or payment has been changed.")
            }
            val current = mutable.value
            // Searches the selection, the completion summary, history and the queue for the task
            // with this source type and id.
            val task = (listOfNotNull(current.selected, current.completedTask) + current.history + rows(current.snapshot, "tasks").map(::Task))
                .find { text(it.raw, "source_type") == type && number(it.raw, "source_id") == id }
            // An explicit alert id wins over the found task's id; without either the user must
            // open the request first.
            val authorizedAlert = alertId.takeIf { it > 0 }
                ?: task?.id
                ?: throw IllegalStateException("Open this request's latest details before sharing.")
            val detail = api.get("hotel_native_detail", mapOf("alertId" to authorizedAlert.toString()))
            serviceRequestSummary(obj(detail, "task"), id, authorizedAlert, mutable.value.snapshot)
        }

    fun loadSummary(type: String, id: Long, includeGuest: Boolean = false, alertId: Long = 0L) =
        run {
            val summary = freshSummary(type, id, includeGuest, alertId)
            mutable.update { it.copy(summary = summary) }
        }

    fun shareSummary(summary: JsonObject, format: String) =
        run { shareSummaryExport(format, summary) }

    fun completeService(
        task: Task,
        chargeable: Boolean,
        amount: Long = 0,
        disposition: String = "free",
        guestApproved: Boolean = false,
        approvalNote: String = "",
    ) {
        // Ignored while busy so the same completion is not sent twice.
        if (mutable.value.busy) return
        run {
            completeServiceTask(task, chargeable, amount, disposition, guestApproved, approvalNote)
        }
    }

    /**
     * Billing filters are read from the state so loadBilling and polling share them.
     */
    internal val billingStatus get() = mutable.value.billingFilters.status
    internal val billingRoom get() = mutable.value.billingFilters.room
    internal val billingStay get() = mutable.value.billingFilters.stay
    /**
     * The stay key is kept only while the room is unchanged; moving from room 12 to 14 sends an
     * empty stay.
     */
    fun loadBilling(status: String = billingStatus, room: Long = billingRoom, more: Boolean = false, stay: String = if (room == billingRoom) billingStay else "") =
        run {
            loadBillingPage(status, room, stay, more)
        }
    fun billingAction(record: JsonObject, op: String, reference: String, reason: String) =
        run {
            recordBillingAction(record, op, reference, reason)
        }

    fun loadOperations() =
        run {
            val body = api.get("hotel_native_operations")
            mutable.update { it.copy(loadedPages = it.loadedPages + "Operations", operationsView = body) }
        }

    /**
     * Cancelling the scope is final, so any launch on this model afterwards does nothing.
     */
    fun dispose() {
        googleLauncher = null; photoLauncher = null; shareLauncher = null; signedOut = null; backAction = null
        scope.cancel()
    }
}

/**
 * These helpers read a named array from a snapshot through arr and accept a null snapshot.
 */
internal fun orders(snapshot: JsonObject?): JsonArray = arr(snapshot, "orders")

internal fun payments(snapshot: JsonObject?): JsonArray = arr(snapshot, "payments")

internal fun requests(snapshot: JsonObject?): JsonArray = arr(snapshot, "requests")

internal fun supportRequests(snapshot: JsonObject?): JsonArray = arr(snapshot, "support_requests")
