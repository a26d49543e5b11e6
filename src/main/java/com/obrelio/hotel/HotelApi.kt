/*
 * Wraps a Ktor client for one HTTPS Hotel API endpoint. Each call sends its action as a query
 * parameter and returns the JSON object body, or throws ApiFailure. Session cookies live in a
 * MutableStateFlow alongside an epoch and are mirrored to a SecureStore, whose revision is
 * compared before and after every request. Clearing the session bumps the epoch, so responses to
 * requests started earlier are discarded with a CancellationException. Logouts that could not
 * reach the server are queued as pending revocations and replayed later through throwaway clients.
 */
package com.obrelio.hotel

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.parseServerSetCookieHeader
import io.ktor.utils.io.readRemaining
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class HotelApi(val base: String, private val store: SecureStore, engine: HttpClientEngine) {
    private val url = Url(base)
    private val origin = "${url.protocol.name}://${url.host}${if (url.port != 443) ":${url.port}" else ""}"
    /**
     * Serializes get and post calls; alertRead and receipt call request directly and may overlap
     * them.
     */
    private val mutex = Mutex()
    /**
     * Held while the session is snapshotted and while the epoch and store revision are rechecked,
     * so cookie merges do not interleave.
     */
    private val cookieMutex = Mutex()
    private data class Session(val epoch: Long = 0, val cookies: Map<String, String> = emptyMap())
    private val session = MutableStateFlow(Session())
    private val cookies get() = session.value.cookies
    /**
     * Names are 1 to 128 letters, digits, underscores or hyphens. Values are at most 4096
     * printable ASCII characters with no semicolon or comma, so the joined Cookie header cannot be
     * split. An empty value passes, and the merge below treats it as a deletion.
     */
    private fun validCookie(name: String, value: String) = name.length in 1..128 && name.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' } && value.length <= 4096 && value.all { it in '!'..'~' && it != ';' && it != ',' }
    /**
     * Grows by one on each clearSession, letting callers notice that a logout happened.
     */
    val generation get() = session.value.epoch
    val hasSession get() = cookies.isNotEmpty()
    private val client = HttpClient(engine) {
        // Redirects are not followed and non-2xx statuses do not throw, so request itself rejects
        // 3xx and reads error bodies.
        followRedirects = false; expectSuccess = false
        install(HttpTimeout) { requestTimeoutMillis = 15_000; connectTimeoutMillis = 10_000; socketTimeoutMillis = 15_000 }
    }
    private val json = Json { ignoreUnknownKeys = true }
    init {
        // These checks sit outside the try, so a bad base URL fails construction instead of
        // clearing the store.
        require(url.host.isNotBlank() && url.parameters.isEmpty() && url.user.isNullOrEmpty() && url.password.isNullOrEmpty() && url.fragment.isEmpty()) { "API URL cannot contain credentials, query parameters or a fragment" }
        require(url.protocol == URLProtocol.HTTPS) { "Hotel API must use HTTPS" }
        try {
            // A malformed stored value, a non-primitive entry, more than 32 cookies or an invalid
            // cookie all clear the store and leave the session empty.
            store.read()?.let {
                val values = json.parseToJsonElement(it).jsonObject.mapValues { e -> e.value.jsonPrimitive.content }
                require(values.size <= 32 && values.all { (k, v) -> validCookie(k, v) })
                session.value = Session(cookies = values)
            }
        } catch (_: Exception) { store.clear() }
    }
    suspend fun get(action: String, params: Map<String, String> = emptyMap()) = call(action, null, params)
    suspend fun post(action: String, body: JsonObject = buildJsonObject {}) = call(action, body)
    suspend fun alertRead(action: String, params: Map<String, String>): JsonObject {
        // Only these three read actions may bypass the call mutex.
        require(action in setOf("hotel_native_voice", "hotel_native_detail", "hotel_native_attention"))
        return request(action, null, params)
    }
    suspend fun receipt(body: JsonObject): JsonObject = request("hotel_native_receipt", body, emptyMap())
    private suspend fun call(action: String, body: JsonObject?, params: Map<String, String> = emptyMap()): JsonObject = mutex.withLock { request(action, body, params) }
    private suspend fun request(action: String, body: JsonObject?, params: Map<String, String>): JsonObject {
        // The epoch and store revision are captured before sending, so a logout during the request
        // can be detected afterwards.
        val start = cookieMutex.withLock { session.value }
        val sessionEpoch = start.epoch
        val storageSnapshot = store.revision()
        // Cookies are joined as "a=1; b=2"; the header is omitted when there are none.
        val cookieHeader = start.cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
        val response = HttpStatement(HttpRequestBuilder().apply {
            url(base)
            method = if (body == null) HttpMethod.Get else HttpMethod.Post
            parameter("action", action); params.forEach { (k, v) -> parameter(k, v) }
            header(HttpHeaders.Origin, origin); header("X-ObreLio-Client", "hotel-native-v1")
            if (cookieHeader.isNotBlank()) header(HttpHeaders.Cookie, cookieHeader)
            if (body != null) { contentType(ContentType.Application.Json); setBody(body.toString()) }
        }, client).execute()
        // A logout or another writer in the meantime makes this response stale
        cookieMutex.withLock {
            if (sessionEpoch != session.value.epoch || storageSnapshot != store.revision()) throw CancellationException("Discarded response from an earlier session")
        }
        if (response.status.value in 300..399) throw ApiFailure(502, "The Hotel API redirected this request. Please try again later.", "API_REDIRECT")
        // Reading one byte past 4,000,000 distinguishes an oversized body from one exactly at the
        // limit.
        val bytes = response.bodyAsChannel().readRemaining(4_000_001).readByteArray()
        if (bytes.size > 4_000_000) throw ApiFailure(502, "The server response is too large. Narrow your search.")
        // A body that is not a JSON object becomes an ApiFailure carrying the HTTP status, with a
        // sign-in message for 401.
        fun decode() = try { json.parseToJsonElement(bytes.decodeToString()).jsonObject } catch (_: Exception) { throw ApiFailure(response.status.value, if (response.status.value == 401) "Your session expired. Sign in again." else "Server response could not be read", authenticationFailure = action in authenticationActions) }
        // Bodies over 64 KiB are parsed on Dispatchers.Default.
        val result = if (bytes.size <= 65_536) decode() else withContext(Dispatchers.Default) { decode() }
        // A 2xx body containing an "error" key counts as a failure and never updates cookies.
        val protocolFailure = response.status.value in 200..299 && "error" in result
        cookieMutex.withLock {
            // Rechecked because the session or store may have changed while the body was read and
            // parsed.
            if (sessionEpoch != session.value.epoch || storageSnapshot != store.revision()) throw CancellationException("Discarded response from an earlier session")
            if (response.status.value in 200..299 && !protocolFailure) {
                val envelope = session.value
                val previous = envelope.cookies
                val updated = previous.toMutableMap()
                // Only the first 32 Set-Cookie headers are read; unparsable ones are skipped.
                response.headers.getAll(HttpHeaders.SetCookie).orEmpty().take(32).forEach { header ->
                    val cookie = runCatching { parseServerSetCookieHeader(header) }.getOrNull() ?: return@forEach
                    // A cookie with no domain is accepted; ".Host" matches host
                    // case-insensitively. With an API path of /api/hotel, a path of /api or /api/
                    // passes because "/api/" is a prefix, while /ap fails.
                    if (!validCookie(cookie.name, cookie.value) || cookie.domain?.trimStart('.')?.equals(url.host, true) == false || (cookie.path != null && cookie.path != url.encodedPath && !url.encodedPath.startsWith(cookie.path!!.trimEnd('/') + "/"))) return@forEach
                    // Max-Age=0 or an empty value deletes the cookie; new names are added only
                    // while fewer than 32 are held, but existing names are always updated.
                    if (cookie.maxAge == 0 || cookie.value.isEmpty()) updated.remove(cookie.name)
                    else if (updated.size < 32 || cookie.name in updated) updated[cookie.name] = cookie.value
                }
                if (updated != previous) {
                    // The store is written only if its revision still equals the snapshot. A null
                    // result, or losing the compare-and-set because the session changed, discards
                    // the response instead of mixing sessions.
                    val committed = store.writeIfRevision(buildJsonObject { updated.forEach { (k, v) -> put(k, v) } }.toString(), storageSnapshot)
                    if (committed == null || !session.compareAndSet(envelope, envelope.copy(cookies = updated.toMap()))) throw CancellationException("Discarded a stale session cookie")
                }
            }
        }
        // Non-2xx and protocol failures carry the body's error and code, and are flagged as
        // authentication failures for the login actions listed below.
        if (!response.status.isSuccess() || protocolFailure) throw ApiFailure(response.status.value, result.text("error", "Request failed"), result.text("code"), action in authenticationActions)
        return result
    }
    private val authenticationActions = setOf("request_login_otp", "verify_auth_otp", "resend_auth_otp", "hotel_native_google_challenge", "hotel_native_google_login")
    /**
     * Accepts either a JSON array, keeping only its object items, or a single object. Missing,
     * unreadable or other JSON yields an empty list.
     */
    private fun revocations() = store.pendingRevocation()?.let { try { when (val value = json.parseToJsonElement(it)) { is JsonArray -> value.mapNotNull { item -> item as? JsonObject }; is JsonObject -> listOf(value); else -> emptyList() } } catch (_: Exception) { emptyList() } }.orEmpty()
    private fun saveRevocations(value: List<JsonObject>) { if (value.isEmpty()) store.clearRevocation() else store.saveRevocation(JsonArray(value).toString()) }
    fun localLogout(token: String? = null) {
        val session = buildJsonObject { cookies.forEach { (k, v) -> put(k, v) } }
        // distinctBy keeps the first entry per session, so if this session is already queued, the
        // new token is dropped.
        if (session.isNotEmpty()) saveRevocations((revocations() + buildJsonObject { put("session", session); token?.let { put("token", it) } }).distinctBy { it.obj("session").toString() })
        clearSession()
    }
    suspend fun retryRevocation() {
        val pending = revocations().toMutableList()
        // At most eight entries are tried per run; take copies the list, so removing from pending
        // inside the loop is allowed.
        for (item in pending.take(8)) {
            // Each pending session is logged out through its own client bound to an in-memory store
            var saved: String? = item.obj("session").toString()
            // The in-memory store is seeded with the session's cookies, which the new client's
            // init loads as its own session.
            val isolated = object : SecureStore { override fun read() = saved; override fun write(value: String) { saved = value }; override fun clear() { saved = null } }
            try {
                val old = HotelApi(base, isolated, client.engine)
                // A logout that does not finish within 4 seconds yields null, which stops the
                // whole retry and keeps the remaining entries.
                val revoked = withContext(Dispatchers.Default) { withTimeoutOrNull(4_000) { old.logout(item.text("token").ifBlank { null }); true } }
                // A session the server already reports invalid is dropped as done; any other
                // failure stops the run, while cancellation propagates.
                if (revoked != true) return
                pending.remove(item); saveRevocations(pending)
            } catch (error: Exception) { if (error is CancellationException) throw error; if (error is ApiFailure && error.sessionInvalid) { pending.remove(item); saveRevocations(pending); continue }; return }
        }
    }
    /**
     * clearSession runs only after both posts return, so a failing post leaves the session in
     * place.
     */
    suspend fun logout(token: String? = null) { post("hotel_native_device_delete", if (token == null) buildJsonObject {} else buildJsonObject { put("token", token) }); post("logout"); clearSession() }
    /**
     * Resets cookies and bumps the epoch, which makes every in-flight request fail its stale
     * checks.
     */
    fun clearSession() { session.update { Session(it.epoch + 1) }; store.clear() }
    suspend fun action(task: Task, op: String, reason: String = "", etaMinutes: Int = 5, prepMinutes: Int = 20) = post("hotel_staff_desk_action", buildJsonObject {
        put("alertId", task.id); put("op", op); put("reason", reason); put("etaMinutes", etaMinutes); put("prepMinutes", prepMinutes)
    })
}
