package com.obrelio.hotel

import android.os.Looper
import java.time.Instant
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Shared helpers for the Robolectric tests: the stub hotel API, waiting on the paused main looper, signing in. */
fun startStub(): String = StubServer.start()

/** Runs the main looper's due work and sleeps briefly until [condition] holds; fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 15_000, what: String = "the condition", condition: () -> Boolean) {
    val end = Instant.now().toEpochMilli() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(Instant.now().toEpochMilli() < end) { "Timed out after $timeoutMs ms waiting for $what" }
        Thread.sleep(20)
    }
}

/** Signs in through the model's own calls: request a code, read the code the stub mailed, verify. */
fun signIn(model: StaffModel, email: String = "asha@hotel.example") {
    startStub()
    val old = model.state.value.challenge
    model.requestCode(email)
    idleUntil(what = "a sign-in code for $email") { model.state.value.challenge.let { it.isNotBlank() && it != old } || model.state.value.error.isNotBlank() }
    check(model.state.value.error.isBlank()) { "Requesting a code failed: ${model.state.value.error}" }
    model.verify(checkNotNull(StubServer.lastCode(email)))
    idleUntil(what = "sign-in of $email") { model.state.value.signedIn || model.state.value.error.isNotBlank() }
    check(model.state.value.signedIn) { "Sign-in failed: ${model.state.value.error}" }
}
