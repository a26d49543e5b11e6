package com.obrelio.hotel

import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlin.time.Clock

internal class StaffModel(
    val api: HotelApi,
    private val scope: CoroutineScope,
) {
    val mutable = MutableStateFlow(StaffState())

    private val operations = Mutex()
    private var queued = 0
    private var background: Job? = null
    var authGeneration = 0L
        private set
    private var chooserPending = false
    private var retryResource: String? = null
    private var lastRetry: (suspend () -> Unit)? = null

    fun run(quiet: Boolean = false, block: suspend () -> Unit) {
        // Quiet refreshes are skipped while a foreground operation is queued or another quiet job
        // is still running.
        if (quiet && (queued > 0 || background?.isActive == true)) return
        if (!quiet) {
            // Foreground work cancels pending background work and counts toward the busy
            // indicator.
            background?.cancel()
            queued += 1
            mutable.update {
                it.copy(
                    global = true,
                )
            }
        }
        val generation = authGeneration
        val job = scope.launch {
            try {
                operations.withLock {
                    // Work started under an earlier sign-in is dropped.
                    if (generation != authGeneration) return@withLock
                    if (quiet) {
                        mutable.update { it.copy(backgroundLoading = true) }
                    } else {
                        mutable.update { it.copy(error = "", info = "") }
                    }
                    try {
                        block()
                        if (!quiet) lastRetry = null
                    } catch (error: Exception) {
                        // Cancellation is rethrown so a cancelled job ends without reporting an
                        // error.
                        if (error is CancellationException) throw error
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
                // State is only reset if the sign-in generation has not changed since launch.
                if (quiet) {
                    if (generation == authGeneration) mutable.update { it.copy(backgroundLoading = false) }
                } else if (generation == authGeneration) {
                    // Clamped so the counter never goes negative.
                    queued = (queued - 1).coerceAtLeast(0)
                    mutable.update {
                        it.copy(
                            global = queued > 0 || chooserPending,
                        )
                    }
                }
            }
        }
        // Only the quiet job is kept, so only background work can be cancelled by a later run.
        if (quiet) background = job
    }

    fun restore() = run {
        if (api.hasSession) {
            refresh()
            registerToken()
        }
        // Runs as a separate coroutine, outside the operations lock.
        scope.launch { restoreSession() }
    }

    fun requestCode(email: String) = run { requestCodeFor(email) }

    private fun setChallenge(result: JsonObject) {
        val now = Clock.System.now().toEpochMilliseconds()
        mutable.update {
            it.copy(
                challengeId = result.text("challengeId"),
                resendAtMillis = now + (result.number("resendIn")?.toLong()?.takeIf { value -> value > 0 } ?: 45L) * 1_000,
                challengeExpiresAtMillis = now + (result.number("expiresIn")?.toLong()?.takeIf { value -> value > 0 } ?: 600L) * 1_000,
                info = "Code sent to ${result.text("maskedEmail")}",
            )
        }
    }

    fun resendCode() = run {
        // A failed check throws and is shown through the error message path.
        check(Clock.System.now().toEpochMilliseconds() >= mutable.value.resendAtMillis) {
            "Please wait before requesting a new code."
        }
        setChallenge(api.post("resend_auth_otp"))
    }
}
