/*
 * Exercises StaffModel as the application builds it. Each test calls model methods that queue
 * work, waits with settle or idleUntil until busy and refreshing clear, then checks the state
 * snapshot, the secure store or the stub's records. client builds a separate HotelApi over a given
 * cookie jar string. A test can use it to act as a second caller, for example to log a session out
 * on the server or to check that a revoked jar now gets a 401. The tests cover email sign-in,
 * session loss and logout, desk paging and availability, stale detail responses, task actions,
 * history and billing paging, delivery receipts and reassignment.
 */
package com.obrelio.hotel.staff

import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obrelio.hotel.ApiFailure
import com.obrelio.hotel.HotelApi
import com.obrelio.hotel.SecureStore
import com.obrelio.hotel.StaffModel
import com.obrelio.hotel.Task
import com.obrelio.hotel.idleUntil
import com.obrelio.hotel.number
import com.obrelio.hotel.obj
import com.obrelio.hotel.rows
import com.obrelio.hotel.signIn
import com.obrelio.hotel.startStub
import com.obrelio.hotel.text
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The model as StaffApplication builds it: HotelApi with the OkHttp engine against the stub hotel API. */
@RunWith(RobolectricTestRunner::class)
class StaffModelTest {
    private val app = ApplicationProvider.getApplicationContext<StaffApplication>()
    private val model get() = app.model
    /**
     * These are getters, so each read sees the model's latest state value.
     */
    private val state get() = app.model.state.value

    /** Waits for the model's queued work, then checks it reported no error. */
    private fun settle(what: String, model: StaffModel = app.model) {
        // settle also asserts an empty error, so a failed call fails the test at the step named by
        // what.
        idleUntil(what = what) { !model.state.value.busy && !model.state.value.refreshing }
        assertEquals("", model.state.value.error)
    }

    /**
     * Builds a Task from the desk row with this id. first throws if the row is not on the desk.
     */
    private fun task(id: Long) = Task(state.snapshot.rows("tasks").first { it.number("id") == id })

    /**
     * The store is an in-memory SecureStore seeded with jar. The client therefore uses the session
     * held in that jar without reading or writing the app's own store.
     */
    private fun client(jar: String?) = HotelApi(startStub(), object : SecureStore {
        var saved = jar
        override fun read() = saved
        override fun write(value: String) { saved = value }
        override fun clear() { saved = null }
    }, OkHttp.create())

    private fun assertRevoked(jar: String) {
        // The desk read must fail with an ApiFailure whose status is 401. A success, or another
        // exception type, fails the cast or the assertion.
        val failure = runCatching { runBlocking { client(jar).get("hotel_staff_desk") } }.exceptionOrNull()
        assertEquals(401, (failure as ApiFailure).status)
    }

    @Test
    fun emailSignInRefusesABadAddressAndAnEarlyResendThenVerifies() {
        startStub()
        // The address has no domain suffix, so the model refuses it before sending any request.
        model.requestCode("asha@hotel")
        idleUntil { !state.busy }
        assertEquals("Enter a valid work email address.", state.error)
        // Refused before any request: the stub's first code request sets a session cookie.
        assertFalse(model.api.hasSession)

        // Surrounding spaces are accepted, and the feedback masks the address's local part down to
        // its first letter.
        model.requestCode(" asha@hotel.example ")
        settle("the code request")
        assertEquals("Code sent to a***@hotel.example", state.feedback)
        // A challenge is now held and the resend time lies in the future, so the immediate
        // resendCode below must be refused.
        assertTrue(state.challenge.isNotBlank() && state.resendAtMillis > System.currentTimeMillis())
        model.resendCode()
        idleUntil { !state.busy }
        assertEquals("Please wait before requesting a new code.", state.error)

        model.verify("not-the-code")
        idleUntil { !state.busy }
        assertEquals("Incorrect code. Check the email and try again.", state.error)
        assertFalse(state.signedIn)
        // A wrong code leaves the user signed out and the challenge still usable, so the real code
        // from the stub then signs in as staff id 7.
        model.verify(StubServer.lastCode("asha@hotel.example")!!)
        settle("verification")
        assertTrue(state.signedIn)
        assertEquals(7L, state.snapshot.obj("staff").number("id"))
        assertEquals("Asha Rao", state.profile.text("name"))
    }

    @Test
    fun a401OnTheDeskEndsTheSession() {
        signIn(model)
        var signedOut = 0
        model.signedOut = { signedOut++ }
        // authGeneration is read before the 401, so the test can check that it rises by exactly
        // one when the session ends.
        val generation = model.authGeneration
        // The server forgets the session.
        runBlocking { client(AndroidSecureStore(app).read()).logout() }
        // The refresh's 401 must sign out locally, clear the stored jar, call signedOut once and
        // raise the generation.
        model.refreshPage()
        idleUntil(what = "the session to end") { !state.signedIn }
        assertEquals("Your session expired. Sign in again.", state.feedback)
        assertFalse(model.api.hasSession)
        assertNull(AndroidSecureStore(app).read())
        assertEquals(1, signedOut)
        assertEquals(generation + 1, model.authGeneration)
    }

    @Test
    fun logoutQueuesTheRevocationAndRestoreRetriesOneLeftBehind() {
        val store = AndroidSecureStore(app)
        signIn(model)
        val first = store.read()!!
        // logout clears local state at once but keeps the old jar as a pending revocation to be
        // sent afterwards. The wait ends when the store drops it, and the server must then refuse
        // that jar.
        model.logout()
        assertFalse(state.signedIn || model.api.hasSession)
        assertNull(store.read())
        assertTrue(store.pendingRevocation()!!.contains(first))
        idleUntil(what = "the revocation") { store.pendingRevocation() == null }
        assertRevoked(first)

        // A revocation still queued from an earlier run (offline at sign-out) goes out on restore.
        signIn(model)
        val second = store.read()!!
        // localLogout clears the session but leaves a pending revocation behind, as after an
        // offline sign-out. restore then sends it.
        model.api.localLogout()
        assertNotNull(store.pendingRevocation())
        model.restore()
        idleUntil(what = "the retried revocation") { store.pendingRevocation() == null }
        assertRevoked(second)
    }

    @Test
    fun deskRefreshMarksWhoMayActMergesQueuePagesAndFollowsAvailability() {
        startStub()
        // 26 requests for staff 9, spread over rooms 301 to 303 by 1 + it % 3, overflow the first
        // 25-row queue page and leave a cursor for loadMoreTasks.
        repeat(26) { StubServer.addGuestRequest("30${1 + it % 3}", "amenities", staffId = 9) }
        signIn(model, "google.staff@hotel.example")
        settle("the desk after sign-in")
        fun rows() = state.snapshot.rows("tasks")
        // pendingMine picks the rows still pending for staff 9. Their canAct flag follows that
        // staff member's availability.
        fun pendingMine() = rows().filter { it.text("state") == "pending" && it.number("staff_id") == 9L }
        assertEquals(25, rows().size)
        assertTrue(state.queueCursor.isNotBlank())
        assertTrue(pendingMine().all { it.text("canAct") == "true" })

        model.loadMoreTasks()
        settle("the next queue page")
        val all = rows().map { it.number("id") }
        // The second page adds rows without repeating any id, and an empty cursor means the queue
        // is exhausted.
        assertTrue(all.size > 25 && all.size == all.toSet().size)
        assertEquals("", state.queueCursor)

        model.availability(false)
        settle("going offline")
        assertEquals(0L, state.snapshot.obj("staff").number("online"))
        assertTrue(pendingMine().isNotEmpty() && pendingMine().all { it.text("canAct") == "false" })
        // The refresh reads as many queue pages as were loaded.
        assertEquals(all, rows().map { it.number("id") })
        model.availability(true)
        settle("going online")
        assertTrue(pendingMine().all { it.text("canAct") == "true" })
    }

    @Test
    fun aDetailThatArrivesAfterANewerSelectionIsNotApplied() {
        signIn(model)
        val id = StubServer.addGuestRequest("102", "laundry")
        model.openTask(id)
        settle("the opened request")
        assertEquals(id, state.selected?.id)

        lateinit var other: StaffModel
        val main = Handler(Looper.getMainLooper())
        // The user closes the request while its detail loads.
        val engine = OkHttp.create {
            // The interceptor runs on OkHttp's thread. When the detail request goes out, it posts
            // select(null) to the main looper and waits up to 5 seconds for it to run, so the
            // selection is cleared before the response returns.
            addInterceptor { chain ->
                if ("hotel_native_detail" in chain.request().url.toString()) {
                    val picked = CountDownLatch(1)
                    main.post { other.select(null); picked.countDown() }
                    picked.await(5, TimeUnit.SECONDS)
                }
                chain.proceed(chain.request())
            }
        }
        // A second model over the same secure store reuses the signed-in session but keeps its own
        // state. Only its requests pass through the interceptor.
        other = StaffModel(HotelApi(startStub(), AndroidSecureStore(app), engine), app.notifications)
        // retry loads the second model's desk, which openTask below needs.
        other.retry()
        settle("the second model's desk", other)
        other.openTask(id)
        settle("the stale detail", other)
        assertTrue(other.state.value.snapshot.rows("tasks").any { it.number("id") == id })
        // The detail arrived after the selection was cleared, so the model keeps selected as null
        // while the desk row stays.
        assertNull(other.state.value.selected)
    }

    @Test
    fun foodOrderMovesThroughItsStagesWithTheServerStatePatchedIn() {
        signIn(model)
        val id = StubServer.addGuestRequest("204", "dining", sourceType = "order")
        model.retry()
        settle("the desk")
        model.select(task(id))
        // An order also takes prepMinutes when it is accepted.
        model.act(task(id), "accept", etaMinutes = 5, prepMinutes = 15)
        settle("accept")
        assertEquals("Accepted — ready to start", state.feedback)
        assertEquals("accepted", state.selected!!.state)
        assertEquals(7L, state.selected!!.raw.number("accepted_by_staff_id"))
        // Each stage offers exactly one action: ready leads to dispatch, and dispatch leads to
        // deliver. task(id) is rebuilt from the refreshed desk on each pass.
        for ((op, next) in listOf("ready" to "dispatch", "dispatch" to "deliver")) {
            assertEquals(listOf(op), task(id).actions.map { it.first })
            model.act(task(id), op)
            settle(op)
            assertEquals(listOf(next), state.selected!!.actions.map { it.first })
        }
        // Delivering completes the order: the task moves to completedTask, the selection clears
        // and the row leaves the desk.
        model.act(task(id), "deliver")
        settle("deliver")
        assertEquals("completed", state.completedTask!!.state)
        assertNull(state.selected)
        assertTrue(state.snapshot.rows("tasks").none { it.number("id") == id })
    }

    @Test
    fun chargeableCompletionGoesThroughThePopupAndRecordsTheCharge() {
        signIn(model)
        val id = StubServer.addGuestRequest("103", "amenities")
        model.retry()
        settle("the desk")
        model.act(task(id), "accept", etaMinutes = 5)
        settle("accept")
        // A plain complete is refused for this request. The charge decision has to go through
        // completeService.
        model.act(task(id), "complete")
        assertEquals("Choose complimentary or chargeable in the completion popup.", state.error)
        // amount is in minor units, and 45_000 must come back unchanged as amount_minor on a
        // pending billing record.
        model.completeService(task(id), chargeable = true, amount = 45_000, disposition = "pms", guestApproved = true, approvalNote = "Signed at the door")
        settle("completion")
        val done = state.completedTask!!
        assertEquals(id, done.id)
        assertEquals("completed", done.state)
        assertTrue(done.actions.isEmpty() && done.raw.text("completed_at").isNotBlank())
        assertTrue(state.snapshot.rows("tasks").none { it.number("id") == id })
        model.loadBilling(status = "pending")
        settle("billing")
        val record = state.billing.rows("records").first { it.number("alert_id") == id }
        assertEquals(45_000L, record.number("amount_minor"))
        assertEquals("pending", record.text("billing_status"))
    }

    @Test
    fun historyPagesAppendAndAFilterChangeStartsOver() {
        startStub()
        // 21 laundry requests for staff 8 overflow a 20-row history page. The single emergency
        // request is there to test the category filter.
        repeat(21) { StubServer.addGuestRequest("202", "laundry", staffId = 8) }
        StubServer.addGuestRequest("303", "emergency", staffId = 8)
        signIn(model, "ravi@hotel.example")
        model.loadHistory(category = "laundry")
        settle("history")
        assertEquals(20, state.history.size)
        assertTrue(state.historyTotal >= 21 && state.historyCursor.isNotBlank())
        model.loadHistory(more = true)
        settle("more history")
        assertTrue(state.history.size > 20 && state.history.size == state.history.map { it.id }.toSet().size)
        assertTrue(state.history.all { it.raw.text("category_key") == "laundry" })

        // A new category starts the list over even with more = true, so it holds only emergency
        // rows.
        model.loadHistory(more = true, category = "emergency")
        settle("another category")
        assertTrue(state.history.isNotEmpty() && state.history.all { it.raw.text("category_key") == "emergency" })
        // A search keeps the category.
        model.historySearch("303")
        settle("search")
        assertTrue(state.history.isNotEmpty() && state.history.all { it.room == "303" && it.raw.text("category_key") == "emergency" })
    }

    @Test
    fun billingPagesByOffsetAndRestartsWhenTheFiltersChange() {
        signIn(model)
        val desk = client(AndroidSecureStore(app).read())
        runBlocking {
            repeat(51) {
                val id = StubServer.addGuestRequest("302", "housekeeping")
                // Through a second client sharing the session, each of 51 requests is accepted and
                // then completed as chargeable, with amounts 10_000 to 10_050. This bypasses the
                // model.
                desk.post("hotel_staff_desk_action", buildJsonObject { put("alertId", id); put("op", "accept"); put("etaMinutes", 5) })
                desk.post("hotel_native_complete", buildJsonObject { put("alertId", id); put("chargeable", true); put("amountMinor", 10_000 + it); put("disposition", "pms") })
            }
        }
        model.loadBilling(status = "all", room = 302)
        settle("billing")
        // A billing page holds 50 records, so 51 charges leave hasMore set to true.
        assertEquals(50, state.billing.rows("records").size)
        assertEquals("true", state.billing.text("hasMore"))
        model.loadBilling(more = true)
        settle("more billing")
        val records = state.billing.rows("records")
        // source_id is unique per record, so the appended page must not repeat any record.
        assertTrue(records.size > 50 && records.size == records.map { it.number("source_id") }.toSet().size)
        // The filters' label combines the status and the room from the last load.
        assertEquals("All charges • Room 302", state.billingFilters.label)

        // Changed filters restart the list even with more = true, so only billed records remain.
        model.loadBilling(status = "billed", room = 302, more = true)
        settle("other filters")
        assertTrue(state.billing.rows("records").all { it.text("billing_status") == "billed" })
    }

    @Test
    fun deliveryReceiptsGoOutWithAPushTokenOncePerStage() {
        signIn(model)
        val id = StubServer.addGuestRequest("201", "frontdesk")
        // Without a token nothing is sent, and the same receipt still goes out once a token arrives.
        model.recordReceipt(id, "received")
        settle("the receipt without a token")
        assertTrue(StubServer.receipts(id).isEmpty())
        model.token("receipt-token", "android")
        settle("the device registration")
        model.recordReceipt(id, "received")
        idleUntil(what = "the receipt") { StubServer.receipts(id).isNotEmpty() }
        // A repeat of a stage already sent is not sent again, but a new stage is. The stub
        // therefore ends up with exactly received, then opened.
        model.recordReceipt(id, "received")
        model.recordReceipt(id, "opened")
        idleUntil(what = "the second stage") { "opened" in StubServer.receipts(id) }
        assertEquals(listOf("received", "opened"), StubServer.receipts(id))
    }

    @Test
    fun reassignMovesTheRequestToAnotherStaffMember() {
        signIn(model)
        val id = StubServer.addGuestRequest("101", "maintenance")
        model.retry()
        settle("the desk")
        model.loadSupervisor()
        settle("supervisor")
        // reassign takes the supervisor view's row, a staff id and a reason. Staff 8 then owns the
        // request, and it leaves this user's desk.
        model.reassign(state.supervisor.rows("tasks").first { it.number("id") == id }, 8, "Ravi is on this floor")
        settle("reassign")
        assertEquals("Reassigned", state.feedback)
        assertEquals(8L, state.supervisor.rows("tasks").first { it.number("id") == id }.number("staff_id"))
        assertTrue(state.snapshot.rows("tasks").none { it.number("id") == id })
    }
}
