package com.obrelio.hotel

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StaffModel(
    val api: HotelApi,
    val notifications: PlatformNotifications,
) {
    private val mutable = MutableStateFlow(StaffState())
    private var polling: Job? = null
    private var background: Job? = null
    private var signedOut: (() -> Unit)? = null
    private var metadataExpires = 0L
    private var metadataBinding = ""
    private var chooserPending = false
    private var registeredToken: String? = null
    private var resource = "Home"
    private var historyQuery = mapOf<String, String>()
    private var historyFilter = mapOf<String, String>()
    private var historyRequest = 0
    private var queuePages = 1
    private var queued = 0
    private var selectionRevision = 0L
    private var pendingTask: Long? = null
    private var authGeneration = 0L
    private val operationKeys = mutableMapOf<String, String>()
    private val observedReceipts = linkedSetOf<String>()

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
        // Bumping authGeneration, historyRequest and selectionRevision makes them differ from any
        // value captured before expiry.
        authGeneration += 1; metadataExpires = 0; metadataBinding = ""; chooserPending = false
        // Polling and background jobs are cancelled before the session is cleared, so neither
        // keeps running into the signed-out state.
        polling?.cancel(); background?.cancel(); queued = 0; historyRequest += 1
        historyFilter = emptyMap(); historyQuery = emptyMap(); selectionRevision += 1
        pendingTask = null; queuePages = 1; operationKeys.clear(); observedReceipts.clear()
        registeredToken = null; resource = "Home"; api.clearSession(); notifications.clear()
        // The callback runs after the session and notifications are cleared, but before the fresh
        // state is published.
        signedOut?.invoke()
        // Language and background-voice support are re-read from notifications, while every other
        // field takes its StaffState default.
        mutable.value = StaffState(notice = message, language = notifications.language, backgroundVoiceSupported = notifications.supportsBackgroundVoice)
    }
}
