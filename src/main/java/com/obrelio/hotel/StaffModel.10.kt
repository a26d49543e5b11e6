package com.obrelio.hotel

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StaffModel(
  val api: HotelApi,
  private val notifications: PlatformNotifications
) {
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the scope and its other
   * children.
   */
  private val scope = CoroutineScope(SupervisorJob() + appDispatcher)
  private var polling: Job? = null

  private var authGeneration = 0L
  private var chooserPending = false
  private var queued = 0
  private var queuePages = 1
  internal var historyRequest = 0
  private var background: Job? = null
  private var pushToken: String? = ""
  private var pushPlatform: String = ""
  private var registeredToken: String? = null
  private var registeredAt = 0L
  private var registrationRetryAt = 0L
  private var registrationFailure = ""
  private var deviceHealthPermission: String? = null
  private var deviceHealthNextAt = 0L
  private var metadataExpires = 0L
  private var metadataBinding = ""
  private var pendingTask: Long? = null
  internal var historyQuery: Map<String, String> = emptyMap()
  private var historyFilter: Map<String, String> = emptyMap()
  internal val operationKeys = mutableMapOf<String, String>()
  private val observedReceipts = LinkedHashSet<String>()
  private var lastRetry: (suspend () -> Unit)? = null
  private var signedOut: (() -> Unit)? = null

  internal val mutable = MutableStateFlow(
    StaffState(
      language = supportedStaffLanguage(notifications.language),
      bootStage = "Loading hotel configuration",
      supportsBackgroundVoice = notifications.supportsBackgroundVoice,
      diagnosticInfo = diagnosticInfo()
    )
  )

  private var selectionRevision = 0L
  private var resource = "Home"

  /**
   * Does nothing while pushToken is null or during the one-minute backoff after a failed attempt.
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
      // Zeroing the health schedule makes the report below go out straight after a new
      // registration.
      deviceHealthNextAt = 0L
      registrationFailure = ""
      registrationRetryAt = 0L
      mutable.update { it.copy(registrationFailure = "") }
      reportDeviceHealth(token, now)
    } catch (e: Exception) {
      // Cancellation and invalid sessions must reach the caller; any other failure only schedules
      // a retry.
      if (e is CancellationException || e is ApiFailure && e.sessionInvalid) throw e
      registrationFailure = "Push registration pending. Retry when connected or contact your hotel manager."
      // Back off for a minute before the next attempt.
      registrationRetryAt = Clock.System.now().toEpochMilliseconds() + 60_000
      mutable.update { it.copy(registrationFailure = registrationFailure) }
    }
  }

  private suspend fun reportDeviceHealth(token: String, now: Long) {
    if (!notifications.enabled ||
      mutable.value.snapshot.obj("capabilities").text("deviceHealthEnabled") != "true"
    ) return
    val permission = diagnosticNotificationPermission(notifications.status)
    // A change in notification permission forces a report even inside the waiting window.
    if (deviceHealthPermission == permission && now < deviceHealthNextAt) return
    deviceHealthPermission = permission
    // Set before the call, so a failed or timed-out report is retried after one minute; success
    // moves the next report to 15 minutes.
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

  fun logout() {
    authGeneration++
    metadataExpires = 0L; metadataBinding = ""; chooserPending = false
    // cancelChildren stops running work but leaves the scope usable, so the revocation launch
    // below still runs.
    polling?.cancel(); background?.cancel(); scope.coroutineContext.cancelChildren()
    queued = 0; historyRequest++; historyFilter = emptyMap(); historyQuery = emptyMap(); resource = "Home"
    // Clearing registeredToken makes the next registerToken do a full registration instead of a
    // health-only report.
    api.localLogout(pushToken); registeredToken = null
    queuePages = 1; operationKeys.clear(); selectionRevision++; pendingTask = null
    observedReceipts.clear(); lastRetry = null; notifications.clear()
    signedOut?.invoke()
    mutable.value = StaffState(language = notifications.language,
      supportsBackgroundVoice = notifications.supportsBackgroundVoice)
    // Runs after the children were cancelled, so it is not stopped by this logout; failures are
    // swallowed.
    scope.launch { runCatching { api.retryRevocation() } }
  }

  fun closeSummary() { mutable.update { it.copy(summary = null) } }
}
