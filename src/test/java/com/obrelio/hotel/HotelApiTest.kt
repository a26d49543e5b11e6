/*
 * Exercises HotelApi against Ktor's MockEngine and the app's AndroidSecureStore under Robolectric.
 * The engine records every request and answers through the replaceable reply function, so each
 * test sets reply before the call it wants to shape. jar reads back the cookie names that the
 * store holds, and failure runs a GET and returns its ApiFailure. The tests check which Set-Cookie
 * headers are kept and sent back, how status and body map to failure fields, that a reply arriving
 * after sign-out is thrown away, and that queued revocations survive failed retries.
 */
package com.obrelio.hotel

import androidx.test.core.app.ApplicationProvider
import com.obrelio.hotel.staff.AndroidSecureStore
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HotelApi's cookie jar, error mapping and revocation queue, on the app's AndroidSecureStore with Ktor's MockEngine. */
@RunWith(RobolectricTestRunner::class)
class HotelApiTest {
    /**
     * Every HotelApi instance in a test shares this store, so a second client sees what the first
     * one wrote.
     */
    private val store = AndroidSecureStore(ApplicationProvider.getApplicationContext())
    private val base = "https://hotel.example/api/api.php"
    private val requests = mutableListOf<HttpRequestData>()
    /**
     * By default the reply is 200 with a small JSON body and no cookies. Tests swap it out before
     * each call.
     */
    private var reply: (HttpRequestData) -> Triple<Int, String, List<String>> = { Triple(200, """{"ok":true}""", emptyList()) }
    /**
     * Each request is recorded before it is answered, so tests can inspect headers, URL parameters
     * and bodies afterwards.
     */
    private val engine = MockEngine { request ->
        requests += request
        val (status, body, cookies) = reply(request)
        respond(body, HttpStatusCode.fromValue(status), headersOf(HttpHeaders.SetCookie to cookies))
    }
    /**
     * Returns the names in the stored JSON object, or an empty set when nothing is stored.
     */
    private fun jar() = store.read()?.let { Json.parseToJsonElement(it).jsonObject.keys } ?: emptySet<String>()
    /**
     * The cast means a call that succeeds, or fails with another exception type, errors the test.
     */
    private fun failure(api: HotelApi, action: String) = runCatching { runBlocking { api.get(action) } }.exceptionOrNull() as ApiFailure

    @Test
    fun cookiesAreKeptOnlyFromCleanRepliesForThisApiAndSentBack() {
        val api = HotelApi(base, store, engine)
        // Only hotel_session (Path=/) and up (Path=/api) cover the API path. "deep" is on a
        // narrower path, "foreign" names another domain, and "bad" has a comma in its value, so
        // all three are dropped.
        reply = { Triple(200, "{}", listOf("hotel_session=abc; Path=/", "up=1; Path=/api", "deep=1; Path=/api/other", "foreign=1; Domain=other.example", "bad=a,b")) }
        runBlocking { api.post("verify_auth_otp") }
        assertEquals(setOf("hotel_session", "up"), jar())
        // Neither an error status nor a 2xx reply carrying "error" may change the jar.
        reply = { Triple(401, """{"error":"Expired"}""", listOf("late=1")) }
        // A 401 on a desk call marks the session invalid.
        assertTrue(failure(api, "hotel_staff_desk").sessionInvalid)
        reply = { Triple(200, """{"error":"Refused","code":"X"}""", listOf("late=1")) }
        assertEquals("Refused", failure(api, "hotel_staff_desk").message)
        assertEquals(setOf("hotel_session", "up"), jar())
        // An empty value with Max-Age=0 deletes hotel_session, but only after this request has
        // gone out carrying the old jar.
        reply = { Triple(200, "{}", listOf("hotel_session=; Max-Age=0; Path=/")) }
        runBlocking { api.get("hotel_staff_desk") }
        assertEquals("hotel_session=abc; up=1", requests.last().headers[HttpHeaders.Cookie])
        assertEquals(setOf("up"), jar())
        // A jar that can't be read is wiped and the client starts signed out.
        store.write("not json")
        assertFalse(HotelApi(base, store, engine).hasSession)
        assertNull(store.read())
    }

    @Test
    fun failuresMapToWhatTheModelActsOn() {
        val api = HotelApi(base, store, engine)
        reply = { Triple(401, """{"error":"Incorrect code"}""", emptyList()) }
        // A 401 from code verification means a wrong code, not an expired session.
        assertFalse(failure(api, "verify_auth_otp").sessionInvalid)
        // A 401 without JSON anywhere else gets the fixed expiry message.
        reply = { Triple(401, "<html>", emptyList()) }
        failure(api, "hotel_staff_desk").let { assertTrue(it.sessionInvalid); assertEquals("Your session expired. Sign in again.", it.message) }
        // A 403 with SESSION_ACCESS_REVOKED also counts as an invalid session.
        reply = { Triple(403, """{"error":"Revoked","code":"SESSION_ACCESS_REVOKED"}""", emptyList()) }
        assertTrue(failure(api, "hotel_native_rooms").sessionInvalid)
        // A 302 comes back as a failure with code API_REDIRECT.
        reply = { Triple(302, "", emptyList()) }
        assertEquals("API_REDIRECT", failure(api, "hotel_staff_desk").code)
        // A plain http base URL is refused when the client is constructed.
        assertThrows(IllegalArgumentException::class.java) { HotelApi("http://hotel.example/api/api.php", store, engine) }
    }

    @Test
    fun aReplyThatLandsAfterSignOutIsDiscarded() {
        // api is lateinit because the reply closure signs it out while the request is still in
        // flight.
        lateinit var api: HotelApi
        reply = { api.clearSession(); Triple(200, "{}", listOf("hotel_session=new; Path=/")) }
        api = HotelApi(base, store, engine)
        // The call ends in CancellationException, and the cookie in that reply is never stored.
        assertTrue(runCatching { runBlocking { api.post("verify_auth_otp") } }.exceptionOrNull() is CancellationException)
        assertFalse(api.hasSession)
        assertNull(store.read())
    }

    @Test
    fun revocationsStayQueuedUntilTheServerAnswers() {
        store.write("""{"hotel_session":"s1"}""")
        val api = HotelApi(base, store, engine)
        // Calling it twice with the same push token leaves only one queued entry.
        api.localLogout("push-1")
        api.localLogout("push-1")
        assertFalse(api.hasSession)
        assertEquals(1, (Json.parseToJsonElement(store.pendingRevocation()!!) as JsonArray).size)
        // While the network fails, the revocation stays queued together with its session cookie.
        reply = { throw IOException("offline") }
        runBlocking { api.retryRevocation() }
        assertTrue(store.pendingRevocation()!!.contains("s1"))

        reply = { Triple(200, "{}", emptyList()) }
        requests.clear()
        // Once the server answers, the device-token delete and then logout are sent, both with the
        // revoked session's cookie. The delete carries the push token as JSON, and the queue then
        // empties.
        runBlocking { api.retryRevocation() }
        assertNull(store.pendingRevocation())
        assertEquals(listOf("hotel_native_device_delete", "logout"), requests.map { it.url.parameters["action"] })
        assertTrue(requests.all { it.headers[HttpHeaders.Cookie] == "hotel_session=s1" })
        assertEquals("""{"token":"push-1"}""", (requests.first().body as TextContent).text)

        // A session the server already ended (401) is dropped from the queue.
        store.write("""{"hotel_session":"s2"}""")
        // A separate client queues s2 in the shared store. The first client's retry then picks it
        // up, gets 401 and drops it.
        HotelApi(base, store, engine).localLogout()
        reply = { Triple(401, """{"error":"Expired"}""", emptyList()) }
        runBlocking { api.retryRevocation() }
        assertNull(store.pendingRevocation())
    }
}
