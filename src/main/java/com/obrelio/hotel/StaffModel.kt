package com.obrelio.hotel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StaffModel(
    val api: HotelApi,
    val notifications: PlatformNotifications,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mutable = MutableStateFlow(
        StaffState(
            language = notifications.language,
            isNativeApp = notifications.supportsBackgroundVoice
        )
    )
    val state: StateFlow<StaffState> = mutable.asStateFlow()
    private val operations = Mutex()
    private val operationKeys = mutableMapOf<String, String>()
    private var background: Job? = null
    private var polling: Job? = null
    private var chooserPending = false
    private var metadataBinding = ""
    private var registeredToken: String? = null
    private var registrationRetryAt = 0L
    private var registrationFailure = ""
    private var registeredAt = 0L
    private val observedReceipts = linkedSetOf<String>()
    private var receiptRetryAt = 0L
    private var pendingTask: Long? = null
    var authGeneration = 0L
        private set
    private var selectionRevision = 0L
    private var historyRequest = 0
    private var historyQuery = emptyMap<String, String>()
    private var historyFilter = emptyMap<String, String>()
    private var deviceHealthPermission: String? = null
    private var deviceHealthNextAt = 0L
    private var queued = 0
    private var queuePages = 1
    private var pushToken: String? = null
    private var pushPlatform = "android"
    private var lastRetry: (suspend () -> Unit)? = null
    private var retryResource = "Home"
    private var resource = "Home"
    private var metadataExpires = 0L

    var backAction: (() -> Unit)? = null
    var googleLauncher: ((String, String) -> Unit)? = null
    var photoLauncher: (() -> Unit)? = null
    var signedOut: (() -> Unit)? = null
    var shareLauncher: (suspend (JsonObject, String) -> Unit)? = null

    fun googleCancelled() {
        chooserPending = false
        // After a cancelled chooser, the refreshing indicator stays on only while queued work
        // remains.
        mutable.update { it.copy(refreshing = queued > 0) }
    }

    fun back() {
        backAction?.invoke()
    }

    fun dismissFeedback() = mutable.update { it.copy(returnSuccess = null, notice = "") }
    val appVersion: String get() = notifications.appVersion

    fun platformError(message: String) {
        mutable.update { it.copy(error = message) }
    }

    fun signInGoogle() {
        // Only one chooser at a time; googleCredential or googleCancelled clears chooserPending,
        // and a running busy operation blocks sign-in too.
        if (chooserPending || mutable.value.busy) return
        chooserPending = true
        run {
            val challenge = api.post("hotel_native_google_challenge")
            // With no launcher installed, error throws IllegalStateException after the challenge
            // has already been fetched.
            val launcher = googleLauncher ?: error("Google sign-in is unavailable on this device.")
            val clientId = challenge.text("clientId").trim()
            // Both checks must pass before the launcher opens; otherwise require throws
            // IllegalArgumentException with the retry message.
            require(clientId.endsWith(".apps.googleusercontent.com") && challenge.text("nonce").isNotBlank()) {
                "Google sign-in configuration could not load. Check your connection and try again."
            }
            launcher(clientId, challenge.text("nonce"))
        }
    }

    fun googleCredential(token: String, generation: Long = authGeneration) {
        // Credentials from an earlier auth generation are dropped.
        if (generation != authGeneration) return
        // Cleared before login so a later signInGoogle can open the chooser again.
        chooserPending = false
        run {
            api.post("hotel_native_google_login", buildJsonObject { put("credential", token) })
            // Runs after login so the new session's state is loaded before the permission prompt
            // and token registration.
            refresh()
            notifications.requestPermission()
            registerToken()
        }
    }

    fun uploadPhoto(jpegBase64: String) {
        run {
            mutable.update { it.copy(busy = true) }
            try {
                val result = api.post("hotel_native_avatar", buildJsonObject { put("jpegBase64", jpegBase64) })
                mutable.update {
                    it.copy(
                        notice = "Profile photo updated",
                        profile = if (result.text("avatarUrl").isNotBlank()) {
                            // Adding the pair replaces any existing avatarUrl key; a blank result
                            // keeps the previous profile unchanged.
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
                // In finally so busy is reset even when the upload throws; otherwise signInGoogle
                // would stay blocked.
                mutable.update { it.copy(busy = false) }
            }
        }
    }
}
