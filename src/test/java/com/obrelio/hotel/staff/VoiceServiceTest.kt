/*
 * Runs RequestVoiceService by hand under Robolectric. Each test signs in and adds guest requests
 * on the stub through StubServer. It then sends the service RECONCILE intents that name alert ids.
 * After that it steps the main looper until one of these shows the expected result: the spoken
 * texts, the service's lastPlayed and playingId, or its stopped-by-itself flag. Speech is read
 * from the shadow of the last TextToSpeech created, and the ring plays through ShadowMediaPlayer,
 * so nothing is actually heard.
 */
package com.obrelio.hotel.staff

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.obrelio.hotel.idleUntil
import com.obrelio.hotel.signIn
import com.obrelio.hotel.Task
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import stubs.StubServer

/** The voice service against the stub's hotel_native_attention, on Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {
    private val app = ApplicationProvider.getApplicationContext<StaffApplication>()

    @Before
    fun signInAndLoadTheRing() {
        // ShadowMediaPlayer can only play a data source that has media info registered. This line
        // registers the channel's raw ring resource with a 500 ms length and no preparation delay.
        signIn(app.model)
        // The channel's ring lasts half a second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/service_request")), ShadowMediaPlayer.MediaInfo(500, 0))
    }

    /**
     * Each RECONCILE intent carries the alert ids as a long array under alert_ids, with complete
     * set to false.
     */
    private fun reconcile(vararg ids: Long) = Intent(app, RequestVoiceService::class.java).setAction("RECONCILE").putExtra("alert_ids", ids).putExtra("complete", false)

    /** Moves Robolectric's clock on in 100 ms steps (real time passes for the stub's replies) until [condition]. */
    private fun runUntil(what: String, condition: () -> Boolean) = idleUntil(what = what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    /**
     * Only the most recent TextToSpeech instance is read, so text spoken by an earlier instance
     * would not appear in this list.
     */
    private val spoken get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech).spokenTextList

    @Test
    fun urgentPlaysFirstThenTheNewestReplayRingsOnlyWhenVoiceIsOff() {
        val older = StubServer.addGuestRequest("101", "housekeeping")
        val urgent = StubServer.addGuestRequest("102", "maintenance", urgent = true)
        val newer = StubServer.addGuestRequest("103", "laundry")
        // Both commands arrive before the looper runs, a second apart.
        val service = Robolectric.buildService(RequestVoiceService::class.java).create().get()
        service.onStartCommand(reconcile(older), 0, 1)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        service.onStartCommand(reconcile(urgent, newer), 0, 2)
        runUntil("three announcements") { spoken.size >= 3 }
        // Each announcement is reduced to its room number; for example, "New maintenance request
        // received from Room 102" gives "102". The !! fails the test on any text without "Room"
        // followed by digits. The expected order is the urgent request first, then the newer
        // normal one, then the older one.
        assertEquals(listOf("102", "103", "101"), spoken.take(3).map { Regex("Room (\\d+)").find(it)!!.groupValues[1] })
        assertTrue(spoken[0].startsWith("New maintenance request received from Room 102"))

        // Voice off: the next replay rings but says nothing.
        app.model.voicePreference(false)
        // The urgent request's last play time is read before waiting, so a change means it was
        // replayed after voice was turned off.
        val played = service.lastPlayed[urgent]
        runUntil("the replay") { service.lastPlayed[urgent] != played }
        runUntil("the ring to end") { service.playingId == null }
        // The count is still three, so the replay rang without adding any speech.
        assertEquals(3, spoken.size)
    }

    @Test
    fun stopsWhenTheQueueEmptiesNotificationsGoOffTheBindingChangesOrTheSessionEnds() {
        // Saved so that the original binding can be restored after each case.
        val binding = app.notifications.binding
        // Each case pairs a name with an action that ends the alert's attention, given the alert
        // id.
        val ends = listOf<Pair<String, (Long) -> Unit>>(
            // Accepted elsewhere (e.g. on the web desk): the server stops flagging it and the queue empties.
            "queue empties" to { id -> thread { runBlocking { app.model.api.action(Task(JsonObject(mapOf("id" to JsonPrimitive(id)))), "accept") } } },
            "notifications off" to { _ -> app.notifications.enabled = false },
            "binding changes" to { _ -> app.notifications.bindSession("1:99") },
            "session ends" to { _ -> app.model.api.clearSession() },
        )
        // Every case adds a new request and builds a new service, so each case waits for a play of
        // its own request.
        for ((case, end) in ends) {
            val id = StubServer.addGuestRequest("201", "amenities")
            val controller = Robolectric.buildService(RequestVoiceService::class.java, reconcile(id)).create().startCommand(0, 1)
            val service = controller.get()
            runUntil("$case: first play") { service.lastPlayed.isNotEmpty() }
            // The service must still be running before the end condition is applied, or the later
            // wait would prove nothing.
            assertFalse(shadowOf(service).isStoppedBySelf)
            end(id)
            runUntil("$case: the service stopping itself") { shadowOf(service).isStoppedBySelf }
            // Destroys the service, then turns notifications back on with the saved binding for
            // the next case. Nothing signs in again inside the loop, so "session ends" has to stay
            // the last case.
            controller.destroy()
            app.notifications.enabled = true; app.notifications.bindSession(binding)
        }
    }
}
