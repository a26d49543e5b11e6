package com.obrelio.hotel

import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class StaffModel(private val net: HotelApi = HotelApi(), private val store: SessionStore = SessionStore(), private val notifications: PlatformNotifications = PlatformNotifications(), scope: CoroutineScope? = null) {
    val mutable = MutableStateFlow(StaffState())
    /**
     * SupervisorJob keeps one failed child, such as the alert collector, from cancelling the other
     * jobs launched here.
     */
    private val scope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var historyFilter = emptyMap<String, String>()
    private val operationKeys = mutableMapOf<String, String>()
    private var registeredToken: String? = null
    private var registrationRetryAt = 0L
    var resource = ""

    init {
        notifications.configure()
        notifications.enabled = store.preference("notifications_enabled", false)
        // A blank stored language falls back to the current default, not to an empty value.
        notifications.language = store.preference("alert_language", notifications.language).ifBlank { notifications.language }
        notifications.voiceEnabled = store.preference("ai_voice_enabled", true)
        // Only alerts whose target is "staff" reach the system tray. Each is posted with an empty
        // action list.
        this.scope.launch { alerts.collect { alert -> if (alert.target == "staff") notifications.notify(alert.id, alert.title, alert.message, alert.priority, emptyList(), alert.new, alert.repeatWhileUnread, alert.soundMode) } }
        val saved = store.session
        // Base URL and user are restored into state first, so that retry() and registerToken() can
        // see them.
        if (saved != null) { runBlocking { mutable.value = mutable.value.copy(baseUrl = saved.first, user = saved.second) }
        retry(); run { registerToken() } }
    }

    fun notificationPreference(enabled: Boolean) {
        notifications.enabled = enabled
        mutable.update { it.copy(notificationsEnabled = notifications.enabled, notificationStatus = notifications.status) }
        // Clearing the remembered token and the retry time makes the next registerToken() register
        // again at once, without waiting for a backoff.
        registeredToken = null
        registrationRetryAt = 0L
        if (mutable.value.signedIn) run { registerToken() }
    }
    fun reviewNotifications() { notifications.openSettings(); mutable.update { it.copy(notificationStatus = notifications.status) } }

    /**
     * The stored date, status and range filters stay in place, and only the query changes.
     */
    fun historySearch(query: String) { loadHistory(date = historyFilter["date"].orEmpty(), status = historyFilter["status"].orEmpty(), from = historyFilter["from"].orEmpty(), to = historyFilter["to"].orEmpty(), query = query) }
    fun language(value: String) { notifications.language = value; mutable.update { it.copy(notificationLanguage = notifications.language) } }

    fun voicePreference(enabled: Boolean) { notifications.voiceEnabled = enabled; mutable.update { it.copy(voiceEnabled = notifications.voiceEnabled) } }
    fun testAlert() {
        if (!notifications.enabled) { mutable.update { it.copy(alertTestResult = "Enable request notifications before testing.") }; return }
        // A test is sent only when status is "Enabled" or "Test permissions"; otherwise the status
        // text itself becomes the result shown.
        if (notifications.status !in setOf("Enabled", "Test permissions")) { mutable.update { it.copy(alertTestResult = notifications.status) }; return }
        notifications.testAlert(); mutable.update { it.copy(alertTestResult = "Test notification sent. Check this phone for sound and vibration.") }
    }
    /**
     * Push errors are reported only as true or false, so their text never leaves the device.
     */
    fun shareDiagnostics() { val s = mutable.value; notifications.shareDiagnostics("ObreLio Hotel Staff ${appVersion}\nHotel ID: ${number(obj(s.snapshot, "property"), "restaurant_id")}\nStaff ID: ${number(obj(s.snapshot, "staff"), "id")}\nNotification status: ${s.notificationStatus}\nPush registration issue: ${s.pushError.isNotBlank()}\nAI voice preference: ${s.voiceEnabled}\nLast sync (UTC milliseconds): ${s.lastSyncMillis}\nNo credentials, email or guest data included.") }
    fun resumeAlertAudio() { notifications.resumeAudio(); retry() }

    fun refreshPage() {
        // resource names the visible page, and an unrecognised page falls back to a full retry().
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
    private fun operationId(key: String) = operationKeys.getOrPut(key) { Random.nextBytes(24).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') } }

    /**
     * Any failure gives null instead of throwing, so callers must handle a missing list.
     */
    private fun HotelApi.requestMaybeJsonList(base: String, endpoint: String, method: String = "GET", headers: Map<String, String> = emptyMap(), body: String? = null): JsonArray? = runCatching { requestJsonList(base, endpoint, method, headers, body) }.getOrNull()
}

internal fun orders(snapshot: JsonObject?): JsonArray = arr(snapshot, "orders")

internal fun payments(snapshot: JsonObject?): JsonArray = arr(snapshot, "payments")

internal fun requests(snapshot: JsonObject?): JsonArray = arr(snapshot, "requests")

internal fun supportRequests(snapshot: JsonObject?): JsonArray = arr(snapshot, "support_requests")
