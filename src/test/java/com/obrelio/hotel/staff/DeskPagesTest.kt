/*
 * Drives MainActivity through a Compose rule against StubServer, signing in before every test. It
 * then checks both the rendered nodes and the StaffModel state behind them. Pages open through
 * tab, which waits for their load to finish with no error, and later steps wait on state through
 * until, because the model's work completes asynchronously. Requests are added with
 * StubServer.addGuestRequest and found on screen by test tags built from their ids. The tests
 * cover history, alerts, rooms, supervisor reassignment, shift availability, operations, billing
 * with clipboard and PDF sharing, and profile photo and language.
 */
package com.obrelio.hotel.staff

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obrelio.hotel.hotelToday
import com.obrelio.hotel.number
import com.obrelio.hotel.obj
import com.obrelio.hotel.rows
import com.obrelio.hotel.signIn
import com.obrelio.hotel.text
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PdfDocumentStandIn
import stubs.StubServer

/**
 * The desk's other pages, driven through MainActivity against the stub hotel API as Asha (supervisor,
 * billing, operations). Robolectric's default width: a wider window makes a Compose dialog with a text
 * field loop forever (robolectric/robolectric#8460), and the reassign and PMS dialogs have one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeskPagesTest {
    /**
     * Launches MainActivity for each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * model and state are getters, so they read the live application model each time, including
     * after the activity is recreated.
     */
    private val model get() = (compose.activity.application as StaffApplication).model
    private val state get() = model.state.value

    /**
     * signIn returns only once the code request and verification have both succeeded.
     */
    @Before fun signedIn() = signIn(model)

    /**
     * Polls for up to 15 seconds. The Compose rule fails the test on timeout.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    /** Clicks a page's tab and waits for the page's load that the click starts. */
    private fun tab(name: String) {
        // onFirst handles a tab label that matches more than one node, and the scroll brings the
        // tab on screen before the click.
        compose.onAllNodesWithText(name).onFirst().performScrollTo().performClick()
        // Waiting for busy to clear, then asserting there is no error, lets every later step see
        // loaded data.
        until { !state.busy }
        assertEquals("", state.error)
    }

    /**
     * This is the action of Android's permission request intent, used to skip permission prompts
     * when looking for the photo picker launch.
     */
    private val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

    /**
     * Limits a matcher to nodes inside a dialog, so a dialog button isn't confused with a page
     * button that has the same text.
     */
    private fun inDialog(matcher: SemanticsMatcher) = compose.onNode(matcher and hasAnyAncestor(isDialog()))

    @Test
    fun historyRangeCalendarAndSearch() {
        val id = StubServer.addGuestRequest("103", "amenities")
        tab("History")
        assertTrue(state.history.any { it.id == id })
        // today is derived from device time plus the server offset and the snapshot's
        // capabilities, so the test agrees with the hotel's date.
        val today = LocalDate.parse(hotelToday(System.currentTimeMillis() + state.serverOffsetMillis, state.snapshot.obj("capabilities")))
        val yesterday = today.minus(DatePeriod(days = 1))
        // A calendar range of yesterday alone leaves out the request made today.
        compose.onNodeWithText("Custom").performClick()
        // When yesterday falls in the previous month, the calendar first steps back one month.
        if (yesterday.month != today.month) inDialog(hasText("‹")).performClick()
        // The first tap begins the range and the second ends it on the same day.
        repeat(2) { compose.onNodeWithTag("day-$yesterday").performClick() }
        inDialog(hasText("Apply")).performClick()
        until { !state.busy }
        assertTrue(state.history.none { it.id == id })
        compose.onNodeWithText("Today").performClick()
        until { !state.busy }
        assertTrue(state.history.any { it.id == id })
        // The search must keep the seeded request while every listed title contains "towels".
        compose.onNodeWithTag("history-search").performTextInput("towels")
        compose.onNodeWithText("Search").performClick()
        until { !state.busy }
        assertTrue(state.history.any { it.id == id } && state.history.all { "towels" in it.title.lowercase() })
        // Scrolling the lazy page until the row exists is needed before it can be clicked to open
        // the detail popup.
        compose.onNodeWithTag("history-page").performScrollToNode(hasTestTag("history-$id"))
        compose.onNodeWithTag("history-$id").performClick()
        until { state.selected?.id == id }
        compose.onNodeWithTag("request-detail-popup").assertExists()
    }

    @Test
    fun alertOpensItsRequestAndAllAreMarkedRead() {
        // Opening an alert selects its request and lowers the unread count by one.
        val id = StubServer.addGuestRequest("204", "laundry")
        tab("Alerts")
        val unread = state.unreadCount
        compose.onAllNodesWithTag("alert-$id").onFirst().performClick()
        until { state.selected?.id == id }
        compose.onNodeWithTag("request-detail-popup").assertExists()
        assertEquals(unread - 1, state.unreadCount)
        // Back closes the popup and clears the selection.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        until { state.selected == null }
        // "Mark all read" sets read_at on every inbox entry and brings the unread count to zero.
        compose.onNodeWithText("Mark all read").performClick()
        until { !state.busy }
        assertEquals(0L, state.unreadCount)
        assertTrue(state.inbox.all { it.text("read_at").isNotBlank() })
    }

    @Test
    fun roomRequestOpensRequestsSearchedByRoom() {
        // Tapping a room's request switches to the Requests tab, with the search field holding the
        // room number and the task listed.
        val id = StubServer.addGuestRequest("301", "maintenance")
        tab("Rooms")
        compose.onNodeWithTag("rooms-page").performScrollToNode(hasTestTag("room-request-$id"))
        compose.onNodeWithTag("room-request-$id").performClick()
        compose.onNode(hasText("Requests") and isSelected()).assertExists()
        compose.onNode(hasSetTextAction() and hasText("301")).assertExists()
        compose.onNodeWithTag("task-$id").assertExists()
    }

    @Test
    fun supervisorReassignsAnEscalation() {
        val id = StubServer.addGuestRequest("102", "housekeeping")
        tab("Supervisor")
        compose.onNodeWithTag("supervisor-page").performScrollToNode(hasTestTag("escalation-$id"))
        // The button is matched inside its escalation card. In the dialog a staff member is picked
        // and a note typed, and the supervisor data then shows the task under staff_id 8.
        compose.onNode(hasText("Reassign") and hasAnyAncestor(hasTestTag("escalation-$id"))).performClick()
        inDialog(hasText("Ravi Kumar")).performClick()
        inDialog(hasSetTextAction()).performTextInput("Shift handover")
        inDialog(hasText("Reassign")).performClick()
        until { state.supervisor.rows("tasks").any { it.number("id") == id && it.number("staff_id") == 8L } }
    }

    @Test
    fun shiftAvailabilityAndOperationsQueue() {
        // The availability switch sets the staff snapshot's online field to 0 and back to 1, each
        // change checked only once the save has finished.
        tab("Shift")
        compose.onNodeWithText("Duty manager").assertExists()
        compose.onNodeWithTag("shift-availability").performClick()
        until { !state.busy && state.snapshot.obj("staff").number("online") == 0L }
        compose.onNodeWithText("Offline").assertExists()
        compose.onNodeWithTag("shift-availability").performClick()
        until { !state.busy && state.snapshot.obj("staff").number("online") == 1L }
        tab("Operations")
        assertTrue(state.operationsView.rows("tasks").isNotEmpty())
        // "View queue" jumps to the Requests tab.
        compose.onNodeWithTag("operations-page").performScrollToNode(hasText("View queue"))
        compose.onNodeWithText("View queue").performClick()
        compose.onNode(hasText("Requests") and isSelected()).assertExists()
    }

    @Test
    @Config(shadows = [PdfDocumentStandIn::class])
    fun billingConfirmThenSummaryCopiedAndRenderedAsPdf() {
        // Lists charges for room 201, confirms a pending one in the PMS with a reference, and
        // checks that it turns billed.
        tab("Billing")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("billing-page"))).performTextInput("201")
        compose.onNodeWithText("Show").performClick()
        until { !state.busy }
        val record = state.billing.rows("records").first { it.text("billing_status") == "pending" }
        // Billing rows are tagged by source type and source id together.
        val tag = "billing-${record.text("source_type")}-${record.text("source_id")}"
        compose.onNodeWithTag("billing-page").performScrollToNode(hasText("Confirm in PMS") and hasAnyAncestor(hasTestTag(tag)))
        compose.onNode(hasText("Confirm in PMS") and hasAnyAncestor(hasTestTag(tag))).performClick()
        inDialog(hasSetTextAction()).performTextInput("PMS-4471")
        inDialog(hasText("Confirm in PMS")).performClick()
        until { !state.busy }
        // The page reloads after the action: the record is no longer listed as pending.
        assertTrue(state.billing.rows("records").none { it.text("source_id") == record.text("source_id") && it.text("billing_status") == "pending" })
        // "All charges" includes billed records, so the confirmed record appears exactly once,
        // with its PMS reference.
        compose.onNodeWithText("All charges").performClick()
        until { !state.busy }
        val billed = state.billing.rows("records").single { it.text("source_id") == record.text("source_id") }
        assertEquals("billed" to "PMS-4471", billed.text("billing_status") to billed.text("pms_reference"))
        compose.onNodeWithText("Manually confirmed in PMS").assertExists()

        compose.onNodeWithTag("billing-page").performScrollToNode(hasText("Details / Share") and hasAnyAncestor(hasTestTag(tag)))
        compose.onNode(hasText("Details / Share") and hasAnyAncestor(hasTestTag(tag))).performClick()
        until { state.summary != null }
        // Including guest details reloads the summary with containsGuest true. Only after that
        // does the copied text carry the guest name.
        compose.onNodeWithText("Include authorized guest details").performClick()
        until { state.summary?.text("containsGuest") == "true" }
        compose.onNodeWithText("Copy text").performClick()
        until { !state.busy }
        // The copied clip is marked sensitive through its ClipDescription extras.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        val copied = clip.getItemAt(0).text.toString()
        assertTrue(copied, "Room: 201" in copied && "PMS reference: PMS-4471" in copied && "Guest name: Rahul Verma" in copied)
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        compose.onNodeWithText("PDF").performClick()
        until { !state.busy }
        assertEquals("", state.error)
        // Sign-in asked for the notification permission first.
        val chooser = generateSequence { shadowOf(compose.activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The intent wrapped in the chooser shares application/pdf as a stream, and the stream's
        // last path segment names the cached file.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", share.type)
        // Exactly one non-empty PDF is expected in the cache's hotel-summaries folder.
        val pdf = File(compose.activity.cacheDir, "hotel-summaries").listFiles()!!.single { it.name.endsWith(".pdf") }
        assertEquals(pdf.name, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        assertTrue(pdf.length() > 0)
    }

    @Test
    fun profilePhotoThroughThePickerThenHindi() {
        tab("Profile")
        val before = state.profile.text("avatarUrl")
        compose.onNodeWithText("Change photo").performClick()
        // The picker is the first activity started for a result that isn't a permission request.
        val pick = generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }.first { it.intent.action != PERMISSIONS }
        // The phone turns while the picker is open: the photo comes back to a new activity.
        compose.activityRule.scenario.recreate()
        val photo = Uri.parse("content://test.photos/avatar.jpg")
        // A 640×480 blue JPEG is served for the content URI. It is then delivered through the
        // registry under the original request code, so the recreated activity's callback receives
        // it.
        val jpeg = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }.toByteArray()
        shadowOf(compose.activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg))
        compose.activity.activityResultRegistry.dispatchResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(photo))
        // The upload is done once avatarUrl holds a new, non-blank value.
        until { !state.busy && state.profile.text("avatarUrl").let { it.isNotBlank() && it != before } }
        assertEquals("", state.error)
        // Reopens Profile to check that the avatar renders.
        tab("Profile")
        compose.onNodeWithTag("profile-avatar").assertExists()

        // Choosing Hindi sets uiLanguage to "hi", after which the page's language label and the
        // Profile tab show Hindi text.
        compose.onNodeWithTag("profile-page").performScrollToNode(hasText("हिन्दी"))
        compose.onNodeWithText("हिन्दी").performClick()
        until { state.uiLanguage == "hi" }
        compose.onNodeWithText("भाषा").assertExists()
        compose.onAllNodesWithText("प्रोफ़ाइल").onFirst().assertExists()
    }
}
