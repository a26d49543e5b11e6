/*
 * Tests the push path through StaffMessagingService and the model, using Robolectric shadows of
 * the notification and audio services. A new token registers the device with the stub and reports
 * notification health. Data messages post or cancel notifications and start RequestVoiceService.
 * The model's test alert depends on the ringer mode. Before each test the notification permission
 * is granted and the default account signs in, which the stub records as staff id 7. push builds
 * the data message the service reads: alert_id, event_kind and event_id.
 */
package com.obrelio.hotel.staff

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.obrelio.hotel.Task
import com.obrelio.hotel.idleUntil
import com.obrelio.hotel.signIn
import com.obrelio.hotel.text
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Push token registration, push messages and the profile's test alert, through the app's own services. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<StaffApplication>()
    /**
     * A getter, so each assertion reads the current shadow of the NotificationManager.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun signInAsAsha() {
        // The permission is granted before sign-in, so the health report records
        // notificationPermission as granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(app.model)
    }

    private fun push(id: Long, kind: String, event: String) = RemoteMessage.Builder("hotel@fcm.example")
        .addData("alert_id", id.toString()).addData("event_kind", kind).addData("event_id", event)
        .addData("google.delivered_priority", "high").build()

    @Test
    fun newTokenRegistersTheDeviceReportsHealthAndIsDroppedWhenNotificationsGoOff() {
        Robolectric.setupService(StaffMessagingService::class.java).onNewToken("token-push-1")
        // Waits until the health report has filled notificationPermission on the stub's device
        // record, then checks the record's fields.
        idleUntil(what = "the health report") { StubServer.device("token-push-1").text("notificationPermission").isNotEmpty() }
        val device = StubServer.device("token-push-1")
        assertEquals("7", device.text("staffId"))
        assertEquals("android", device.text("platform"))
        assertEquals("granted", device.text("notificationPermission"))

        // Turning notifications off in the model removes the device on the stub, after which the
        // stub returns an empty record for the token.
        app.model.notificationPreference(false)
        idleUntil(what = "the device removal") { StubServer.device("token-push-1").isEmpty() }
    }

    @Test
    fun assignmentPushPostsAndStartsVoiceRepeatIsDroppedStatusUpdateDismisses() {
        val id = StubServer.addGuestRequest("101", "housekeeping")
        val service = Robolectric.setupService(StaffMessagingService::class.java)
        service.onMessageReceived(push(id, "new_assignment", "5"))
        // The notification is looked up by the alert id converted to Int, so each request has one
        // notification slot.
        val posted = shown.getNotification(id.toInt())
        assertEquals("New request assigned to you · tap to respond", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(id.toString(), shadowOf(posted.contentIntent).savedIntent.getStringExtra("alert_id"))
        // nextStartedService takes the next intent the app started as a service. Here it must be
        // the voice service, carrying this alert's id.
        val voice = shadowOf(app).nextStartedService
        assertEquals(RequestVoiceService::class.java.name, voice.component?.className)
        assertEquals(id, voice.getLongExtra("alert_id", 0))

        // The same event again is dropped: nothing is posted or started.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        service.onMessageReceived(push(id, "new_assignment", "5"))
        assertNull(shown.getNotification(id.toInt()))
        assertNull(shadowOf(app).nextStartedService)

        // Once the request is accepted, a status update dismisses the shown alert.
        service.onMessageReceived(push(id, "new_assignment", "6"))
        assertEquals(1, shown.size())
        // Accepted elsewhere (e.g. on the web desk), so the app itself dismisses nothing.
        val accept = thread { runBlocking { app.model.api.action(Task(JsonObject(mapOf("id" to JsonPrimitive(id)))), "accept") } }
        idleUntil(what = "the accept") { !accept.isAlive }
        // An accepted event for the alert cancels its notification.
        service.onMessageReceived(push(id, "accepted", "7"))
        assertNull(shown.getNotification(id.toInt()))
    }

    @Test
    fun testAlertPostsItsNotificationOnlyWhenThePhoneWouldRing() {
        // On vibrate, the test alert posts nothing and explains why in feedback. On normal ringer
        // mode, it posts under its own fixed notification id.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        app.model.testAlert()
        assertEquals("Phone is silent or on vibrate", app.model.state.value.feedback)
        assertEquals(0, shown.size())

        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_NORMAL
        app.model.testAlert()
        assertEquals("ObreLio test alert", shown.getNotification(1_900_000_002).extras.getString(Notification.EXTRA_TITLE))
    }
}
