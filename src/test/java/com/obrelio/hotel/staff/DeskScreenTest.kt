/*
 * Drives the staff app's Compose screens under Robolectric, then checks both what is on screen and
 * the application model's state. Each test starts the stub hotel API and finds nodes by tag, text
 * or content description. The helpers build on one another: signedIn waits for the model to go
 * idle; openNewRequest adds a request on the stub, refreshes the desk and opens that request's
 * detail popup; and confirm clicks through a two-step confirmation. Waits poll the semantics tree
 * or the model's state for up to 15 seconds instead of sleeping, because the model finishes its
 * work asynchronously.
 */
package com.obrelio.hotel.staff

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obrelio.hotel.idleUntil
import com.obrelio.hotel.number
import com.obrelio.hotel.obj
import com.obrelio.hotel.rows
import com.obrelio.hotel.signIn
import com.obrelio.hotel.startStub
import com.obrelio.hotel.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The sign-in screen and the desk, driven through MainActivity against the stub hotel API. */
@RunWith(RobolectricTestRunner::class)
class DeskScreenTest {
    /**
     * The rule launches MainActivity for each test. model is a getter, so it reads the model from
     * the running activity's application every time it is used.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val model get() = (compose.activity.application as StaffApplication).model

    /**
     * Starts the stub hotel API before each test, so the sign-in and request helpers have a server
     * to call.
     */
    @Before fun stub() { startStub() }

    /**
     * Waits for at least one node with the given text, or with the given tag when text is null.
     * Passing neither throws at tag!!. Asking for all nodes lets several matches pass, where a
     * single-node lookup would fail on them.
     */
    private fun shows(text: String? = null, tag: String? = null) = compose.waitUntil(15_000) {
        (if (text != null) compose.onAllNodesWithText(text) else compose.onAllNodesWithTag(tag!!)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The counterpart of shows for tags: it waits until no node carries the tag, for example until
     * a popup has finished closing.
     */
    private fun gone(tag: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }

    /** Signs in and waits for the sign-in's follow-up work, which keeps the desk's controls disabled. */
    private fun signedIn(email: String = "asha@hotel.example") {
        signIn(model, email)
        idleUntil { !model.state.value.busy }
    }

    /** Signs Asha in, adds a guest request for [room] and opens it from the Home list. */
    private fun openNewRequest(room: String): Long {
        signedIn()
        // The stub returns the new request's id. The rest of the flow uses that id to find the
        // desk row, the task-<id> tag and the popup.
        val id = StubServer.addGuestRequest(room, "housekeeping")
        // The desk shows nothing new until it is refreshed. The test therefore waits for the row
        // in the model's snapshot before it looks on screen.
        compose.onNodeWithTag("desk-refresh").performClick()
        compose.waitUntil(15_000) { model.state.value.snapshot.rows("tasks").any { it.number("id") == id } }
        // The row may lie beyond the visible part of the Home list. Scrolling to it brings it into
        // the semantics tree so the next lookup can find it.
        compose.onNodeWithTag("home-page").performScrollToNode(hasTestTag("task-$id"))
        // Every row has a View details button, so the match is narrowed to the one inside this
        // request's row.
        compose.onNode(hasText("View details") and hasAnyAncestor(hasTestTag("task-$id"))).performClick()
        shows(tag = "request-detail-popup")
        return id
    }

    /** Presses the popup's pinned action, then the same label in the confirmation on top of it. */
    private fun confirm(action: String, question: String) {
        compose.onNodeWithText(action).performClick()
        shows(question)
        // After the first click the label appears twice, on the pinned button and in the
        // confirmation. Taking the last match relies on the confirmation coming later in the
        // semantics tree.
        compose.onAllNodesWithText(action).onLast().performClick()
    }

    @Test
    fun signInByEmailCode() {
        compose.onNodeWithTag("sign-in-email").performTextInput("ravi@hotel.example")
        compose.onNodeWithText("Continue with email").performClick()
        shows(tag = "sign-in-code")
        // The stub keeps the last code it issued for each address, so the test reads the code back
        // from there. The !! fails the test if no code was issued.
        compose.onNodeWithTag("sign-in-code").performTextInput(StubServer.lastCode("ravi@hotel.example")!!)
        compose.onNodeWithText("Verify code").performClick()
        shows("Your open requests")
        compose.onNodeWithText("Ravi Kumar").assertExists()
        // Ravi's access has no supervisor page.
        compose.onNodeWithText("Supervisor").assertDoesNotExist()
    }

    @Test
    fun openRequestAndAcceptWithEta() {
        openNewRequest("301")
        confirm("Accept", "Accept this request?")
        shows("Start work")
        // Besides the next action appearing, the model's selected task must have moved to the
        // accepted state.
        assertEquals("accepted", model.state.value.selected?.state)
    }

    @Test
    fun requestAssistanceWithAReason() {
        val id = openNewRequest("201")
        // The popup's own scrollable container is chosen, because the Home list behind the popup
        // can also scroll.
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("request-detail-popup"))).performScrollToNode(hasText("Request assistance"))
        compose.onNodeWithText("Request assistance").performClick()
        shows("Request assistance?")
        // The dialogs hold more than one text field. Excluding detail-note leaves the reason field
        // of the assistance confirmation.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()) and !hasTestTag("detail-note")).performTextInput("Need a second pair of hands")
        // Waits for the model to be idle, so the confirm press is not made while other work is
        // still running.
        compose.waitUntil(15_000) { !model.state.value.busy }
        compose.onAllNodesWithText("Request assistance").onLast().performClick()
        shows("Assistance requested")
        // The row is read only after both busy and refreshing have cleared, so it carries the
        // server's state after the request.
        compose.waitUntil(15_000) { !model.state.value.busy && !model.state.value.refreshing }
        val row = model.state.value.snapshot.rows("tasks").first { it.number("id") == id }
        assertEquals("escalated_l1", row.text("state"))
        assertEquals("Need a second pair of hands", row.text("assistance_reason"))
    }

    @Test
    fun completeServiceWithCharge() {
        openNewRequest("302")
        confirm("Accept", "Accept this request?")
        shows("Start work")
        confirm("Start work", "Start work?")
        shows("Complete task")
        compose.onNodeWithText("Complete task").performClick()
        // Inside the completion dialog, the amount is typed after Chargeable is chosen. The
        // guest's approval is then ticked, and the dialog's own Complete task button, the last
        // match, confirms.
        compose.onNodeWithText("Chargeable").performClick()
        compose.onNodeWithTag("charge-amount").performTextInput("250.5")
        compose.onNodeWithText("Guest approved the charge").performClick()
        compose.onAllNodesWithText("Complete task").onLast().performClick()
        shows("View completed work")
        gone("request-detail-popup")
        // The desk flow does not load billing, so the test asks for it and polls until room 302's
        // record arrives.
        model.loadBilling()
        idleUntil { model.state.value.billing.rows("records").any { it.text("room_number") == "302" } }
        val record = model.state.value.billing.rows("records").first { it.text("room_number") == "302" }
        // The typed 250.5 must be stored as 25050 minor units (250.5 × 100), and the charge must
        // have the pms disposition.
        assertEquals(25050L, record.number("amount_minor"))
        assertEquals("pms", record.text("disposition"))
    }

    @Test
    fun notificationOpensRequestAndNoteIsSaved() {
        signedIn()
        // The next statements call onNewIntent, which is protected on Activity, through
        // reflection. The intent is a copy of the launching intent with alert_id added, the same
        // extra that a push notification's content intent carries.
        val id = StubServer.addGuestRequest("303", "laundry")
        // The notification's tap: MainActivity gets alert_id and the request's popup opens.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(compose.activity, Intent(compose.activity.intent).putExtra("alert_id", id.toString()))
        shows(tag = "request-detail-popup")
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("request-detail-popup"))).performScrollToNode(hasText("Save note"))
        compose.onNodeWithTag("detail-note").performTextInput("Extra hangers at the door")
        compose.onNodeWithText("Save note").performClick()
        shows("Note saved")
        // The saved note comes back on the selected task's raw row as employee_note.
        assertEquals("Extra hangers at the door", model.state.value.selected?.raw?.text("employee_note"))
        // An unsaved change asks before the popup closes.
        compose.onNodeWithTag("detail-note").performTextInput(" and towels")
        // With typed but unsaved text, pressing Close must show the leave prompt instead of
        // closing the popup.
        compose.onNodeWithContentDescription("Close").performClick()
        shows("Save your note before leaving, or discard these changes.")
        compose.onNodeWithText("Discard").performClick()
        gone("request-detail-popup")
    }

    @Test
    fun backClosesTheRequestThenReturnsHome() {
        openNewRequest("202")
        // Back is sent on the UI thread through the activity's OnBackPressedDispatcher, which is
        // the path a system back press takes.
        val back = { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        back()
        gone("request-detail-popup")
        // Closing the popup with back also clears the model's selection.
        assertNull(model.state.value.selected)
        // History can match more than one node. The first match is scrolled into view and clicked.
        compose.onAllNodesWithText("History").onFirst().performScrollTo().performClick()
        shows(tag = "history-page")
        back()
        // A second back from History returns to Home instead of leaving the activity.
        shows(tag = "home-page")
        gone("history-page")
    }

    @Test
    fun goOffline() {
        signedIn("ravi@hotel.example")
        // Ravi's availability lives on in the stub between tests, so start from online.
        if (model.state.value.snapshot.obj("staff").number("online") != 1L) model.availability(true)
        shows("Online")
        // The availability toggle switches the shown state from Online to Offline.
        compose.onNodeWithTag("availability").performClick()
        shows("Offline")
        compose.onNodeWithTag("desk-refresh").performClick()
        idleUntil { !model.state.value.refreshing && !model.state.value.busy }
        // After a refresh, the server's copy must agree: online is 0 in the staff object, and the
        // screen still shows Offline.
        assertEquals(0L, model.state.value.snapshot.obj("staff").number("online"))
        assertTrue(compose.onAllNodesWithText("Offline").fetchSemanticsNodes().isNotEmpty())
    }
}
