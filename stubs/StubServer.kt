/*
 * Stand-in for the hotel staff API, for runs and tests only (never part of the app): a small working
 * replacement of `api.php?action=…` that serves the actions the app calls, over HTTPS on this machine.
 * JDK HttpsServer on the host and port of System property `hotel.api.url` (default
 * https://localhost:18443/api/api.php), TLS key from the PKCS12 file named by System property
 * `stub.keystore` (password changeit, alias stub). Data lives in memory for the life of the process,
 * and every action does its work on it. Sign-in codes are "mailed" by printing them on stdout.
 *
 * Google stand-in credential (what hotel_native_google_login accepts): an unsigned JWT-like text
 * `header.payload.sig`, each part base64url; the payload is JSON {"email": "...", "nonce": "..."} where
 * nonce is one handed out by hotel_native_google_challenge (single use, 10 minutes) and email is a staff
 * account's (google.staff@hotel.example is staff 9, Meera Iyer). Header and sig are not checked.
 *
 * Paths beside the API on the same server (no session):
 *   POST /guest?room=101&category=housekeeping&type=service|order[&urgent=1][&staff=7] → {"alertId": n}
 *   GET  /test/code?email=…          → {"code": "123456"}, the last code mailed to that address
 *   GET  /test/device?token=…        → the device registered with that push token, {} when none
 *   POST /test/advance?seconds=n     → moves the stub's clock on (deadlines, escalation)
 *   GET  /uploads/…                  → uploaded profile photos
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object StubServer {
    private val url = System.getProperty("hotel.api.url", "https://localhost:18443/api/api.php")

    /**
     * Starts the server once per JVM (Robolectric loads this class again in each sandbox, so the guard is a
     * System property) and returns the API URL. A port already bound is taken as a stub already running.
     * The hooks below go over HTTP, so they reach the one server whichever class loader calls them.
     */
    fun start(): String {
        synchronized(System.getProperties()) {
            if (System.getProperty("stub.server.url") == null) {
                try { Hotel(URI(url)).listen() } catch (_: BindException) { println("[stub] ${URI(url).port} is in use: using the stub already there") }
                System.setProperty("stub.server.url", url)
            }
        }
        return url
    }

    fun lastCode(email: String): String? = call("GET", "/test/code?email=${enc(email)}").s("code").ifBlank { null }

    fun addGuestRequest(room: String, category: String, sourceType: String = "service", urgent: Boolean = false, staffId: Long = 7L): Long =
        call("POST", "/guest?room=${enc(room)}&category=${enc(category)}&type=${enc(sourceType)}&urgent=${if (urgent) 1 else 0}&staff=$staffId").l("alertId")

    /** The device registered with this push token: {staffId, platform, notificationPermission, healthAt}, or {} when none. */
    fun device(token: String): JsonObject = call("GET", "/test/device?token=${enc(token)}")

    /** The receipt stages recorded for an alert, in the order they arrived. */
    fun receipts(alertId: Long): List<String> = call("GET", "/test/receipts?alertId=$alertId").s("stages").split(',').filter { it.isNotEmpty() }

    /** Moves the stub's clock on, so deadlines pass and requests escalate. */
    fun advance(seconds: Long) { call("POST", "/test/advance?seconds=$seconds") }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun call(method: String, path: String): JsonObject {
        start()
        val target = URI(url)
        val connection = URL("https://${target.host}:${target.port}$path").openConnection() as HttpsURLConnection
        connection.sslSocketFactory = tls().socketFactory
        connection.requestMethod = method
        val text = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).readBytes().decodeToString()
        check(connection.responseCode < 400) { "Stub $path failed: $text" }
        return Json.parseToJsonElement(text).jsonObject
    }

    /**
     * TLS from the first provider (under Robolectric that is Conscrypt, which breaks the JDK's own TLS once it is
     * first), with the stub's key, trusting the stub's certificate.
     */
    internal fun tls(): SSLContext {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.keystore", "target/stub-tls.p12")).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }
}

private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
private fun JsonObject.l(key: String) = s(key).toLongOrNull() ?: 0L
private fun JsonObject.b(key: String) = s(key) == "true" || s(key) == "1"

private const val HOTEL = "Harbour View Hotel"

private class Fail(val status: Int, message: String, val code: String) : Exception(message)

private class Staff(val id: Long, val name: String, val email: String, val role: String, val department: String, val permissions: List<String>) {
    var online = 1
    var avatar = ""
}

private class Session(var staffId: Long = 0, var challenge: String = "")
private class Challenge(val id: String, val email: String, var code: String, var sentAt: Long, var expires: Long)
private class Room(val number: String, val floor: Int, val stay: String, val guest: String, val mobile: String)
private class Item(val name: String, val quantity: Int, val price: Long, val options: String = "[]", val instruction: String = "")
private class Event(val id: Long, val staffId: Long, val task: Req, val kind: String, val at: Long) { var readAt: Long? = null }
private class Device(val staffId: Long, val platform: String) { var permission = ""; var healthAt: Long? = null }

private class Req(val id: Long, val type: String, val sourceId: Long, val room: String, val category: String, val title: String, val urgent: Boolean, var staffId: Long, val created: Long, val guestNote: String, val items: List<Item>) {
    var state = "pending"; var deadline = 0L; var l1: Long? = null; var l2: Long? = null
    var escalatedTo = 0L; var acceptedBy = 0L; var orderStatus = ""; var deliveryStatus = ""; var note = ""; var assistance = ""
    var notified: Long? = null; var accepted: Long? = null; var started: Long? = null; var completed: Long? = null; var eta = 0; var prep = 0
    val open get() = state !in setOf("completed", "cancelled")
    val waiting get() = state in setOf("pending", "escalated_l1", "escalated_l2")
    /** Whom a waiting request waits on: the escalation target once escalated, else the assignee. */
    val recipient get() = if (state.startsWith("escalated")) escalatedTo else staffId
    fun involves(staff: Long) = staffId == staff || acceptedBy == staff || escalatedTo == staff
    val total get() = items.sumOf { it.quantity * it.price }
}

private class Record(val task: Req, val disposition: String, var status: String, var amount: Long, var hash: String, val approved: Boolean, val approvalNote: String) {
    var version = 1L; var reference = ""; var billedAt: Long? = null
}

private class Hotel(private val base: URI) {
    private val random = SecureRandom()
    private val zone = ZoneId.of("Asia/Kolkata")
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
    private var shift = 0L
    private val now get() = Instant.now().toEpochMilli() + shift
    private val staff = listOf(
        Staff(7, "Asha Rao", "asha@hotel.example", "Duty manager", "Front office", listOf("supervisor", "billing", "operations")),
        Staff(8, "Ravi Kumar", "ravi@hotel.example", "Room attendant", "Housekeeping", emptyList()),
        Staff(9, "Meera Iyer", "google.staff@hotel.example", "Service associate", "Guest services", emptyList()),
    ).associateBy { it.id }
    private val rooms = listOf(
        Room("101", 1, "STAY-101-A", "Kiran Shah", "+91 98200 11101"), Room("102", 1, "STAY-102-A", "Anil Menon", "+91 98200 11102"),
        Room("103", 1, "STAY-103-A", "Priya Nair", "+91 98200 11103"), Room("201", 2, "STAY-201-A", "Rahul Verma", "+91 98200 11201"),
        Room("202", 2, "STAY-202-A", "Neha Gupta", "+91 98200 11202"), Room("204", 2, "STAY-204-A", "Sara Thomas", "+91 98200 11204"),
        Room("301", 3, "STAY-301-A", "Vikram Joshi", "+91 98200 11301"), Room("302", 3, "STAY-302-A", "Farah Khan", "+91 98200 11302"),
        Room("303", 3, "STAY-303-A", "Arjun Das", "+91 98200 11303"),
    ).associateBy { it.number }
    private val requestKinds = mapOf(
        "housekeeping" to "Room cleaning", "amenities" to "Extra towels", "maintenance" to "AC not cooling", "laundry" to "Laundry pickup",
        "frontdesk" to "Late checkout", "assistance" to "Luggage help", "emergency" to "Medical help",
    )
    private val menu = listOf(Item("Masala dosa", 2, 18_000, """[{"name":"Extra chutney"}]"""), Item("Filter coffee", 2, 9_000, "[]", "Less sugar"), Item("Paneer tikka", 1, 32_000))
    private val sessions = mutableMapOf<String, Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val codes = mutableMapOf<String, String>()
    private val nonces = mutableMapOf<String, Long>()
    private val tasks = sortedMapOf<Long, Req>()
    private val events = mutableListOf<Event>()
    private val records = mutableMapOf<Long, Record>()
    private val replies = mutableMapOf<String, JsonObject>()
    private val devices = mutableMapOf<String, Device>()
    private val receipts = mutableListOf<Pair<Long, String>>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private var nextId = 1000L

    init {
        add("101", "housekeeping", "service", false, 7, 60_000)
        add("204", "dining", "order", false, 7, 0)
        add("102", "maintenance", "service", false, 7, 240_000).apply { state = "accepted"; acceptedBy = 7; accepted = created + 60_000; eta = 10 }
        add("201", "laundry", "service", false, 7, 3_600_000).apply {
            state = "completed"; acceptedBy = 7; accepted = created + 90_000; started = created + 300_000; completed = created + 1_800_000
            records[id] = Record(this, "pms", "pending", 25_000, hash(this, 25_000), true, "Guest approved at the door")
        }
        add("103", "amenities", "service", false, 8, 30_000)
        add("301", "frontdesk", "service", false, 9, 30_000)
        events.forEach { if (it.task.state == "completed") it.readAt = it.at }
    }

    fun listen() {
        val server = HttpsServer.create(InetSocketAddress(base.host, base.port), 0)
        server.httpsConfigurator = HttpsConfigurator(StubServer.tls())
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "hotel-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        println("[stub] hotel API stand-in on $base: sign in as asha@hotel.example or ravi@hotel.example, the code is printed here")
    }

    private fun fmt(millis: Long?) = millis?.let { stamp.format(Instant.ofEpochMilli(it)) }
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val headers = mutableMapOf<String, String>()
        var type = "application/json"
        val out = try {
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val bytes = exchange.requestBody.readBytes()
            val path = exchange.requestURI.path
            val post = exchange.requestMethod == "POST"
            synchronized(this) {
                tick()
                when {
                    path == base.path -> api(exchange, query, bytes, headers)
                    path == "/guest" && post -> {
                        val task = guest(query.getOrDefault("room", ""), query.getOrDefault("category", ""), query.getOrDefault("type", "service"), query["urgent"] == "1", query["staff"]?.toLongOrNull() ?: 7)
                        buildJsonObject { put("alertId", task.id); put("sourceId", task.sourceId) }
                    }
                    path == "/test/code" -> buildJsonObject { put("code", codes[query["email"].orEmpty().lowercase()]) }
                    path == "/test/device" -> buildJsonObject {
                        devices[query["token"].orEmpty()]?.let { put("staffId", it.staffId); put("platform", it.platform); put("notificationPermission", it.permission); put("healthAt", fmt(it.healthAt)) }
                    }
                    path == "/test/receipts" -> buildJsonObject { put("stages", receipts.filter { it.first.toString() == query["alertId"] }.joinToString(",") { it.second }) }
                    path == "/test/advance" && post -> { shift += (query["seconds"]?.toLongOrNull() ?: 0) * 1000; tick(); buildJsonObject { put("serverTime", fmt(now)) } }
                    path.startsWith("/uploads/") && uploads.containsKey(path.removePrefix("/uploads/")) -> { type = "image/jpeg"; uploads.getValue(path.removePrefix("/uploads/")) }
                    else -> throw Fail(404, "Not found", "NOT_FOUND")
                }
            }.let { it as? ByteArray ?: it.toString().toByteArray() }
        } catch (failure: Exception) {
            status = (failure as? Fail)?.status ?: 500
            if (failure !is Fail) failure.printStackTrace()
            buildJsonObject { put("error", failure.message ?: "Server error"); put("code", (failure as? Fail)?.code ?: "SERVER_ERROR") }.toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(status, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private val writes = setOf("request_login_otp", "verify_auth_otp", "resend_auth_otp", "hotel_native_google_challenge", "hotel_native_google_login",
        "logout", "hotel_staff_desk_action", "hotel_staff_desk_availability", "hotel_native_complete", "hotel_native_remark", "hotel_native_reassign",
        "hotel_native_read", "hotel_native_read_all", "hotel_native_billing_action", "hotel_native_avatar", "hotel_native_device",
        "hotel_native_device_delete", "hotel_native_device_health", "hotel_native_receipt")

    private fun api(exchange: HttpExchange, query: Map<String, String>, bytes: ByteArray, headers: MutableMap<String, String>): JsonObject {
        val request = exchange.requestHeaders
        if (request.getFirst("X-ObreLio-Client") != "hotel-native-v1") throw Fail(403, "This client is not allowed.", "CLIENT_REQUIRED")
        if (request.getFirst("Origin") != "https://${request.getFirst("Host")}") throw Fail(403, "Cross-origin request refused.", "ORIGIN_DENIED")
        val action = query["action"].orEmpty()
        val post = exchange.requestMethod == "POST"
        if (post != (action in writes)) throw Fail(405, "Wrong method for $action", "METHOD_NOT_ALLOWED")
        val p = if (post) (if (bytes.isEmpty()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull() ?: throw Fail(400, "Body must be a JSON object", "BAD_JSON"))
            else JsonObject(query.mapValues { JsonPrimitive(it.value) })
        val cookie = request.getFirst("Cookie").orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("hotel_session=") }?.substringAfter('=').orEmpty()
        val session = sessions[cookie]
        fun open(staffId: Long = 0): Session {
            if (staffId > 0) sessions.remove(cookie)
            val token = hex(24)
            headers["Set-Cookie"] = "hotel_session=$token; Path=/; Secure; HttpOnly; SameSite=Strict"
            return Session(staffId).also { sessions[token] = it }
        }
        fun login(email: String): JsonObject {
            val who = staff.values.firstOrNull { it.email == email } ?: throw Fail(403, "No hotel staff account uses this address.", "STAFF_ACCOUNT_NOT_FOUND")
            open(who.id)
            println("[stub] ${who.name} (staff ${who.id}) signed in")
            return buildJsonObject { put("ok", true); put("staff", buildJsonObject { put("id", who.id); put("name", who.name) }) }
        }
        when (action) {
            "request_login_otp" -> {
                val email = p.s("email").lowercase()
                if (staff.values.none { it.email == email }) throw Fail(404, "No hotel staff account uses this address.", "STAFF_ACCOUNT_NOT_FOUND")
                val challenge = Challenge(hex(16), email, "", 0, 0).also { challenges[it.id] = it }
                (session ?: open()).challenge = challenge.id
                return mail(challenge)
            }
            "resend_auth_otp" -> {
                val challenge = challenges[p.s("challengeId").ifBlank { session?.challenge.orEmpty() }] ?: throw Fail(401, "Request a new sign-in code.", "OTP_CHALLENGE_MISSING")
                if (now < challenge.sentAt + 30_000) throw Fail(409, "Please wait before requesting a new code.", "OTP_RESEND_WAIT")
                return mail(challenge)
            }
            "verify_auth_otp" -> {
                val challenge = challenges[p.s("challengeId")] ?: throw Fail(401, "Request a new sign-in code.", "OTP_CHALLENGE_MISSING")
                if (now > challenge.expires) { challenges.remove(challenge.id); throw Fail(401, "This code has expired. Request a new one.", "OTP_EXPIRED") }
                if (p.s("otp") != challenge.code) throw Fail(401, "Incorrect code. Check the email and try again.", "OTP_INVALID")
                challenges.remove(challenge.id)
                return login(challenge.email)
            }
            "hotel_native_google_challenge" -> {
                val nonce = hex(16).also { nonces[it] = now + 600_000 }
                return buildJsonObject { put("clientId", "hotel-staff-stub.apps.googleusercontent.com"); put("nonce", nonce) }
            }
            "hotel_native_google_login" -> {
                val parts = p.s("credential").split('.')
                val claims = runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')).decodeToString()).jsonObject }.getOrNull()
                if (parts.size != 3 || claims == null) throw Fail(401, "Google sign-in could not be verified.", "GOOGLE_CREDENTIAL_INVALID")
                if ((nonces.remove(claims.s("nonce")) ?: 0L) < now) throw Fail(401, "Google sign-in expired. Try again.", "GOOGLE_NONCE_INVALID")
                return login(claims.s("email").lowercase())
            }
        }
        val me = staff[session?.staffId ?: 0] ?: throw Fail(401, "Your session expired. Sign in again.", "STAFF_DESK_STAFF_LOGIN_REQUIRED")
        val replayKey = "${me.id}:${p.s("operationId")}"
        if (p.s("operationId").isNotBlank()) replies[replayKey]?.let { return JsonObject(it + ("replayed" to JsonPrimitive(true))) }
        val reply = work(action, p, me, exchange)
        if (action == "logout") { sessions.remove(cookie); headers["Set-Cookie"] = "hotel_session=; Max-Age=0; Path=/; Secure; HttpOnly"; println("[stub] ${me.name} signed out") }
        if (p.s("operationId").isNotBlank()) replies[replayKey] = reply
        return reply
    }

    private fun mail(challenge: Challenge): JsonObject {
        challenge.code = "%06d".format(random.nextInt(1_000_000)); challenge.sentAt = now; challenge.expires = now + 600_000
        codes[challenge.email] = challenge.code
        println("[stub] mail to ${challenge.email}: your sign-in code is ${challenge.code} (valid 10 minutes)")
        return buildJsonObject {
            put("challengeId", challenge.id); put("resendIn", 30); put("expiresIn", 600)
            put("maskedEmail", challenge.email.first() + "***@" + challenge.email.substringAfter('@'))
        }
    }

    private fun allow(me: Staff, permission: String) { if (permission !in me.permissions) throw Fail(403, "Your role does not allow this.", "${permission.uppercase()}_PERMISSION_REQUIRED") }

    private fun task(id: Long, me: Staff): Req {
        val task = tasks[id] ?: throw Fail(404, "Request not found", "NOT_FOUND")
        if (!task.involves(me.id) && "supervisor" !in me.permissions) throw Fail(403, "This request was handled or reassigned.", "NOT_ASSIGNED")
        return task
    }

    private fun attention(task: Req, staffId: Long) = task.waiting && task.recipient == staffId && staff[staffId]?.online == 1

    private fun row(task: Req, me: Staff) = buildJsonObject {
        put("id", task.id); put("state", task.state); put("source_type", task.type); put("source_id", task.sourceId)
        put("task_title", task.title); put("request_type", task.title); put("room_number", task.room)
        put("request_priority", if (task.urgent) "urgent" else "normal"); put("category_key", task.category)
        put("staff_id", task.staffId); put("escalated_to_staff_id", task.escalatedTo); put("accepted_by_staff_id", task.acceptedBy)
        put("order_status", task.orderStatus); put("delivery_status", task.deliveryStatus)
        put("created_at", fmt(task.created)); put("deadline_at", fmt(task.deadline)); put("l1_escalated_at", fmt(task.l1))
        put("notification_posted_at", fmt(task.notified)); put("accepted_at", fmt(task.accepted)); put("started_at", fmt(task.started))
        put("completed_at", fmt(task.completed)); put("eta_minutes", task.eta); put("prep_minutes", task.prep)
        put("employee_note", task.note); put("guest_note", task.guestNote); put("assistance_reason", task.assistance)
        put("staff_name", staff[task.staffId]?.name); put("attention", attention(task, me.id).toString())
        put("items", buildJsonArray {
            task.items.forEach { add(buildJsonObject { put("item_name", it.name); put("quantity", it.quantity); put("unit_price_paise", it.price); put("options", it.options); put("instruction", it.instruction) }) }
        })
    }

    private fun rows(list: List<Req>, me: Staff) = JsonArray(list.map { row(it, me) })

    /** Newest first, `size` a page; the cursor is the last id of the page, sent back as `before`. */
    private fun <T> page(list: List<T>, before: String, size: Int, id: (T) -> Long): Pair<List<T>, String> {
        val rest = list.filter { id(it) < (before.toLongOrNull() ?: Long.MAX_VALUE) }.sortedByDescending(id)
        val part = rest.take(size)
        return part to if (rest.size > size) id(part.last()).toString() else ""
    }

    /** Time moving on: a waiting request escalates at its deadline to a supervisor (L1), 30 s later to L2, and 10 minutes after that needs reception. */
    private fun tick() {
        tasks.values.forEach { task ->
            if (task.state == "pending" && now >= task.deadline) escalate(task, task.deadline)
            task.l1?.let { if (task.state == "escalated_l1" && now >= it + 30_000) { task.state = "escalated_l2"; task.l2 = it + 30_000; event(task.escalatedTo, task, "escalated_l2", it + 30_000) } }
            task.l2?.let { if (task.state == "escalated_l2" && now >= it + 600_000) task.state = "expired" }
        }
    }

    private fun escalate(task: Req, at: Long, from: Long = 0) {
        val supervisors = staff.values.filter { "supervisor" in it.permissions }
        task.state = "escalated_l1"; task.l1 = at
        task.escalatedTo = (supervisors.firstOrNull { it.online == 1 && it.id != from } ?: supervisors.first()).id
        event(task.escalatedTo, task, "escalated_l1", at)
    }

    private fun event(staffId: Long, task: Req, kind: String, at: Long = now) { events += Event(++nextId, staffId, task, kind, at) }

    private fun add(room: String, category: String, type: String, urgent: Boolean, staffId: Long, age: Long): Req {
        val order = type == "order"
        val title = if (order) "Room service order" else requestKinds.getValue(category)
        val task = Req(++nextId, type, ++nextId, room, category, title, urgent || category == "emergency", staffId, now - age,
            if (order) "" else "Please come soon", if (order) menu else emptyList())
        task.deadline = task.created + if (task.urgent) 120_000 else 300_000
        tasks[task.id] = task
        event(staffId, task, "new_assignment", task.created)
        return task
    }

    private fun guest(room: String, category: String, type: String, urgent: Boolean, staffId: Long): Req {
        if (room !in rooms) throw Fail(404, "No room $room", "ROOM_NOT_FOUND")
        if (type !in setOf("service", "order") || (type == "service" && category !in requestKinds)) throw Fail(400, "Unknown request type", "BAD_REQUEST")
        if (staffId !in staff) throw Fail(404, "No staff $staffId", "STAFF_NOT_FOUND")
        return add(room, category, type, urgent, staffId, 0).also { println("[stub] guest request ${it.id}: room $room ${it.title} → ${staff[staffId]?.name}") }
    }

    private fun hash(task: Req, amount: Long) = MessageDigest.getInstance("SHA-256")
        .digest("${task.type}:${task.sourceId}:${task.room}:${task.title}:$amount:${task.items.joinToString { "${it.name}x${it.quantity}@${it.price}" }}".toByteArray())
        .take(12).joinToString("") { "%02x".format(it) }

    private fun record(r: Record) = buildJsonObject {
        put("alert_id", r.task.id); put("source_type", r.task.type); put("source_id", r.task.sourceId); put("version", r.version)
        put("source_hash", r.hash); put("current_source_hash", hash(r.task, if (r.task.type == "order") r.task.total else r.amount))
        put("room_number", r.task.room); put("stay_key", rooms[r.task.room]?.stay); put("title", r.task.title)
        put("disposition", r.disposition); put("billing_status", r.status); put("amount_minor", r.amount); put("currency", "INR"); put("minor_digits", 2)
        put("completed_at", fmt(r.task.completed)); put("pms_reference", r.reference); put("billed_at", fmt(r.billedAt))
        put("guest_approved", r.approved); put("approval_note", r.approvalNote)
    }

    private fun work(action: String, p: JsonObject, me: Staff, exchange: HttpExchange): JsonObject = when (action) {
        "hotel_staff_desk" -> buildJsonObject {
            put("serverTime", fmt(now))
            put("staff", buildJsonObject {
                put("id", me.id); put("name", me.name); put("online", me.online); put("role", me.role); put("department", me.department)
                put("shift_start", "08:00"); put("shift_end", "16:00")
            })
            put("property", buildJsonObject { put("restaurant_id", 41); put("name", HOTEL) })
            put("access", buildJsonObject { put("permissions", JsonArray(me.permissions.map(::JsonPrimitive))) })
            put("tasks", rows(tasks.values.filter { it.open && it.involves(me.id) }.sortedByDescending { it.id }, me))
        }
        "hotel_native_capabilities" -> buildJsonObject {
            put("apiVersion", 2); put("utcOffset", "+05:30"); put("timeZone", zone.id); put("today", fmt(now)!!.take(10)); put("serverTime", fmt(now))
            put("voiceLanguage", "english"); put("deviceHealthEnabled", "true"); put("unreadCount", events.count { it.staffId == me.id && it.readAt == null })
            put("currency", "INR"); put("minorDigits", 2); put("l2DelaySeconds", 30)
        }
        "hotel_native_profile" -> buildJsonObject { put("name", me.name); put("email", me.email); put("role", me.role); put("avatarUrl", me.avatar); put("hotel", HOTEL) }
        "hotel_native_queue" -> {
            val (part, next) = page(tasks.values.filter { it.open && it.involves(me.id) }, p.s("before"), 25) { it.id }
            buildJsonObject { put("tasks", rows(part, me)); put("nextCursor", next) }
        }
        "hotel_native_detail" -> task(p.l("alertId"), me).let { buildJsonObject { put("task", row(it, me)); put("attention", attention(it, me.id).toString()) } }
        "hotel_native_attention" -> buildJsonObject {
            put("tasks", JsonArray(p.s("ids").split(',').mapNotNull { it.trim().toLongOrNull() }.mapNotNull { tasks[it] }.filter { it.involves(me.id) }
                .map { JsonObject(row(it, me) + ("urgent" to JsonPrimitive(it.urgent))) }))
            put("voiceLanguage", "english"); put("repeatSeconds", 12)
        }
        "hotel_native_history" -> {
            val text = p.s("query").lowercase()
            val found = tasks.values.filter { task ->
                val day = fmt(task.created)!!.take(10)
                task.involves(me.id) && (p.s("date").isBlank() || day == p.s("date")) && (p.s("from").isBlank() || day >= p.s("from")) &&
                    (p.s("to").isBlank() || day <= p.s("to")) && (p.s("status").isBlank() || task.state == p.s("status")) &&
                    (p.s("category").isBlank() || task.category == p.s("category")) &&
                    (text.isBlank() || listOf(task.id.toString(), task.room, task.title, task.note, task.guestNote).any { text in it.lowercase() })
            }
            val (part, next) = page(found, p.s("before"), 20) { it.id }
            buildJsonObject { put("tasks", rows(part, me)); put("total", found.size); put("nextCursor", next) }
        }
        "hotel_native_inbox" -> {
            val mine = events.filter { it.staffId == me.id }
            val (part, next) = page(mine, p.s("before"), 20) { it.id }
            buildJsonObject {
                put("events", JsonArray(part.map { e ->
                    buildJsonObject {
                        put("id", e.id); put("alert_id", e.task.id); put("event_kind", e.kind); put("room_number", e.task.room)
                        put("request_type", e.task.title); put("category_key", e.task.category); put("created_at", fmt(e.at)); put("read_at", fmt(e.readAt))
                    }
                }))
                put("nextCursor", next); put("unreadCount", mine.count { it.readAt == null })
            }
        }
        "hotel_native_read" -> {
            val event = events.firstOrNull { it.id == p.l("id") && it.staffId == me.id } ?: throw Fail(404, "Alert not found", "NOT_FOUND")
            if (event.readAt == null) event.readAt = now
            buildJsonObject { put("ok", true); put("unreadCount", events.count { it.staffId == me.id && it.readAt == null }) }
        }
        "hotel_native_read_all" -> {
            events.filter { it.staffId == me.id && it.readAt == null }.forEach { it.readAt = now }
            buildJsonObject { put("ok", true); put("unreadCount", 0) }
        }
        "hotel_native_rooms" -> buildJsonObject {
            put("rooms", JsonArray(rooms.values.map { room ->
                buildJsonObject {
                    put("room_number", room.number); put("floor", room.floor); put("stay_key", room.stay)
                    put("requests", rows(tasks.values.filter { it.open && it.room == room.number }, me))
                }
            }))
        }
        "hotel_native_supervisor" -> {
            allow(me, "supervisor")
            val open = tasks.values.filter { it.open }
            val (part, next) = page(open, p.s("before"), 20) { it.id }
            buildJsonObject {
                put("workload", JsonArray(staff.values.map { s ->
                    buildJsonObject {
                        put("id", s.id); put("name", s.name); put("role", s.role); put("online", s.online)
                        put("open_count", open.count { (if (it.acceptedBy > 0) it.acceptedBy else it.recipient) == s.id })
                    }
                }))
                put("tasks", rows(part, me)); put("nextCursor", next)
            }
        }
        "hotel_native_operations" -> {
            allow(me, "operations")
            val open = tasks.values.filter { it.open }
            buildJsonObject { put("tasks", rows(open.sortedBy { it.deadline }.take(100), me)); put("total", open.size) }
        }
        "hotel_native_billing" -> {
            allow(me, "billing")
            val found = records.values.filter { r ->
                (p.s("status").isBlank() || p.s("status") == "all" || r.status == p.s("status")) &&
                    (p.l("tableId") == 0L || r.task.room == p.s("tableId")) && (p.s("stayKey").isBlank() || rooms[r.task.room]?.stay == p.s("stayKey"))
            }.sortedByDescending { it.task.completed }
            val offset = p.l("offset").toInt().coerceAtLeast(0)
            val part = found.drop(offset).take(50)
            buildJsonObject {
                put("records", JsonArray(part.map(::record))); put("total", found.size)
                put("hasMore", offset + part.size < found.size); put("nextOffset", offset + part.size)
            }
        }
        "hotel_native_summary" -> summary(p, me)
        "hotel_staff_desk_action" -> act(p, me)
        "hotel_native_complete" -> complete(p, me)
        "hotel_native_billing_action" -> billing(p, me)
        "hotel_staff_desk_availability" -> {
            me.online = if (p.b("online")) 1 else 0
            buildJsonObject { put("ok", true); put("online", me.online) }
        }
        "hotel_native_remark" -> {
            val task = task(p.l("alertId"), me)
            if (p.s("remark").length > 500) throw Fail(400, "Remarks are limited to 500 characters.", "REMARK_TOO_LONG")
            task.note = p.s("remark")
            buildJsonObject { put("ok", true); put("task", row(task, me)) }
        }
        "hotel_native_reassign" -> {
            allow(me, "supervisor")
            val task = task(p.l("alertId"), me)
            val target = staff[p.l("staffId")] ?: throw Fail(404, "No such staff member", "STAFF_NOT_FOUND")
            if (!task.open) throw Fail(409, "This request is already closed.", "TASK_CLOSED")
            task.staffId = target.id; task.state = "pending"; task.escalatedTo = 0; task.acceptedBy = 0; task.l1 = null; task.l2 = null
            task.accepted = null; task.started = null; task.orderStatus = ""; task.deliveryStatus = ""; task.deadline = now + 300_000
            event(target.id, task, "new_assignment")
            buildJsonObject { put("ok", true); put("task", row(task, me)) }
        }
        "hotel_native_avatar" -> {
            val jpeg = runCatching { Base64.getMimeDecoder().decode(p.s("jpegBase64")) }.getOrNull()
            if (jpeg == null || jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) throw Fail(400, "The photo must be a JPEG image.", "INVALID_IMAGE")
            if (jpeg.size > 2_000_000) throw Fail(413, "The photo is too large.", "IMAGE_TOO_LARGE")
            val name = "avatar-${me.id}-${hex(6)}.jpg".also { uploads[it] = jpeg }
            me.avatar = "https://${exchange.requestHeaders.getFirst("Host")}/uploads/$name"
            buildJsonObject { put("ok", true); put("avatarUrl", me.avatar) }
        }
        "hotel_native_device" -> {
            if (p.s("token").isBlank()) throw Fail(400, "Missing push token", "TOKEN_REQUIRED")
            devices[p.s("token")] = Device(me.id, p.s("platform"))
            buildJsonObject { put("ok", true) }
        }
        "hotel_native_device_delete" -> {
            if (devices[p.s("token")]?.staffId == me.id) devices.remove(p.s("token"))
            buildJsonObject { put("ok", true) }
        }
        "hotel_native_device_health" -> {
            val device = devices[p.s("token")]?.takeIf { it.staffId == me.id } ?: throw Fail(404, "This device is not registered.", "DEVICE_NOT_REGISTERED")
            device.permission = p.s("notificationPermission"); device.healthAt = now
            buildJsonObject { put("ok", true) }
        }
        "hotel_native_receipt" -> {
            val task = task(p.l("alertId"), me)
            if (p.s("stage") !in setOf("received", "opened", "notification_posted", "audio_started")) throw Fail(400, "Unknown receipt stage", "BAD_STAGE")
            if (p.s("stage") == "notification_posted" && task.notified == null) task.notified = now
            receipts += task.id to p.s("stage")
            buildJsonObject { put("ok", true) }
        }
        "logout" -> buildJsonObject { put("ok", true) }
        else -> throw Fail(404, "Unknown native action", "UNKNOWN_ACTION")
    }

    private fun act(p: JsonObject, me: Staff): JsonObject {
        val task = task(p.l("alertId"), me)
        val op = p.s("op")
        val order = task.type == "order"
        fun reply(replayed: Boolean = false) = buildJsonObject {
            put("ok", true); put("alertId", task.id); put("canonicalState", task.state)
            put("orderStatus", task.orderStatus); put("deliveryStatus", task.deliveryStatus); put("replayed", replayed)
        }
        fun waitingOnMe() {
            if (task.state == "expired") throw Fail(409, "This request now needs reception attention.", "TASK_EXPIRED")
            if (!task.waiting) throw Fail(409, "This request was already taken.", "ALREADY_ACCEPTED")
            if (task.recipient != 0L && task.recipient != me.id) throw Fail(403, "This request was handled or reassigned.", "NOT_ASSIGNED")
        }
        fun mine(vararg states: String) {
            if (task.state !in states) throw Fail(409, "This request cannot do that now.", "INVALID_TRANSITION")
            if (task.acceptedBy != me.id) throw Fail(403, "Only the staff member who accepted this request can update it.", "NOT_ASSIGNED")
        }
        fun food(wanted: Boolean) { if (order != wanted) throw Fail(409, "Not available for this kind of request.", "INVALID_TRANSITION") }
        when (op) {
            "accept" -> {
                if (task.open && !task.waiting && task.acceptedBy == me.id) return reply(true)
                waitingOnMe()
                if (me.online != 1) throw Fail(409, "Go online to accept requests.", "STAFF_OFFLINE")
                task.state = "accepted"; task.acceptedBy = me.id; task.accepted = now; task.eta = p.l("etaMinutes").toInt()
                if (order) { task.orderStatus = "preparing"; task.prep = p.l("prepMinutes").toInt() }
            }
            "decline" -> {
                if (p.s("reason").isBlank()) throw Fail(400, "Say why you need assistance.", "REASON_REQUIRED")
                waitingOnMe()
                task.assistance = p.s("reason")
                escalate(task, now, me.id)
            }
            "start" -> {
                food(false)
                if (task.state == "in_progress" && task.acceptedBy == me.id) return reply(true)
                mine("accepted"); task.state = "in_progress"; task.started = now
            }
            "ready" -> {
                food(true)
                if (task.orderStatus == "ready" && task.acceptedBy == me.id) return reply(true)
                mine("accepted", "in_progress"); task.state = "in_progress"; task.orderStatus = "ready"; task.started = task.started ?: now
            }
            "dispatch" -> {
                food(true)
                if (task.deliveryStatus == "out_for_delivery" && task.acceptedBy == me.id) return reply(true)
                mine("in_progress")
                if (task.orderStatus != "ready") throw Fail(409, "Mark the order ready first.", "INVALID_TRANSITION")
                task.deliveryStatus = "out_for_delivery"
            }
            "deliver" -> {
                food(true)
                if (task.state == "completed" && task.acceptedBy == me.id) return reply(true)
                mine("in_progress")
                if (task.deliveryStatus != "out_for_delivery") throw Fail(409, "Send the order out first.", "INVALID_TRANSITION")
                task.state = "completed"; task.orderStatus = "delivered"; task.deliveryStatus = "delivered"; task.completed = now
                records[task.id] = Record(task, "pms", "pending", task.total, hash(task, task.total), true, "Room service order")
            }
            else -> throw Fail(400, "Unknown action $op", "INVALID_OP")
        }
        return reply()
    }

    private fun complete(p: JsonObject, me: Staff): JsonObject {
        val task = task(p.l("alertId"), me)
        if (task.type == "order") throw Fail(409, "Food orders are completed on delivery.", "INVALID_TRANSITION")
        if (task.state == "completed") throw Fail(409, "This request is already completed.", "ALREADY_COMPLETED")
        if (task.acceptedBy != me.id || !task.open || task.waiting) throw Fail(403, "Only the staff member who accepted this request can complete it.", "NOT_ASSIGNED")
        val chargeable = p.b("chargeable")
        val disposition = if (chargeable) p.s("disposition") else "free"
        if (chargeable && p.l("amountMinor") <= 0) throw Fail(400, "Enter the amount to charge.", "AMOUNT_REQUIRED")
        if (chargeable && disposition !in setOf("pms", "provider", "settled")) throw Fail(400, "Choose how the charge is settled.", "DISPOSITION_REQUIRED")
        task.state = "completed"; task.completed = now; task.started = task.started ?: task.accepted
        val charge = if (chargeable) Record(task, disposition, if (disposition == "pms") "pending" else "not_applicable", p.l("amountMinor"),
            hash(task, p.l("amountMinor")), p.b("guestApproved"), p.s("approvalNote")).also { records[task.id] = it } else null
        return buildJsonObject {
            put("ok", true); put("alertId", task.id); put("canonicalState", task.state); put("replayed", false)
            put("charge", buildJsonObject {
                put("chargeable", chargeable); put("disposition", disposition); put("amount_minor", charge?.amount ?: 0)
                put("billing_status", charge?.status ?: "not_applicable"); put("completed_at", fmt(task.completed))
            })
        }
    }

    private fun billing(p: JsonObject, me: Staff): JsonObject {
        allow(me, "billing")
        val r = records.values.firstOrNull { it.task.type == p.s("sourceType") && it.task.sourceId == p.l("sourceId") } ?: throw Fail(404, "Billing record not found", "NOT_FOUND")
        if (p.l("version") != r.version) throw Fail(409, "This record changed. Reload billing and try again.", "VERSION_CONFLICT")
        val stale = Fail(409, "This record changed. Reload billing and try again.", "SOURCE_HASH_MISMATCH")
        val current = hash(r.task, if (r.task.type == "order") r.task.total else r.amount)
        fun need(status: String) { if (r.status != status) throw Fail(409, "This record is ${r.status}.", "BILLING_STATE") }
        when (p.s("op")) {
            "billed" -> {
                need("pending")
                if (p.s("sourceHash") != r.hash) throw stale
                if (r.hash != current) throw Fail(409, "The order changed since it was recorded. Review it first.", "REVIEW_REQUIRED")
                r.status = "billed"; r.reference = p.s("reference"); r.billedAt = now
            }
            "review" -> {
                need("pending")
                if (p.s("sourceHash") != current) throw stale
                r.hash = current; if (r.task.type == "order") r.amount = r.task.total
            }
            "reverse" -> {
                need("billed")
                if (p.s("sourceHash") != r.hash) throw stale
                if (p.s("reason").isBlank()) throw Fail(400, "Say why the confirmation is reversed.", "REASON_REQUIRED")
                r.status = "pending"; r.reference = ""; r.billedAt = null
            }
            else -> throw Fail(400, "Unknown billing action", "INVALID_OP")
        }
        r.version++
        return buildJsonObject { put("ok", true); put("record", record(r)); put("replayed", false) }
    }

    private fun summary(p: JsonObject, me: Staff): JsonObject {
        val task = task((tasks.values.firstOrNull { it.type == p.s("sourceType") && it.sourceId == p.l("sourceId") } ?: throw Fail(404, "Request not found", "NOT_FOUND")).id, me)
        val guest = p.b("includeGuest")
        if (guest) allow(me, "billing")
        val r = records[task.id]
        if (task.type == "service" && r == null) throw Fail(409, "No charge was recorded for this request.", "NO_CHARGEABLE_SUMMARY")
        val room = rooms[task.room]
        return buildJsonObject {
            put("summary", buildJsonObject {
                put("kind", task.type); put("sourceId", task.sourceId); put("fallbackAlertId", task.id); put("summaryMode", "charge")
                put("title", if (task.type == "order") "Room Service Order Summary" else "Service Request Summary")
                put("hotel", HOTEL); put("room", task.room); put("reference", (if (task.type == "order") "ORD-" else "SR-") + task.sourceId)
                put("service", task.title); put("status", if (task.type == "order") task.orderStatus.ifBlank { task.state } else task.state)
                put("disposition", r?.disposition ?: "pms"); put("billingStatus", r?.status ?: "not_recorded")
                put("currency", "INR"); put("minorDigits", 2)
                if (task.type == "order") put("subtotalMinor", task.total)
                put("totalMinor", r?.amount ?: task.total)
                put("items", row(task, me)["items"]!!)
                put("guest", buildJsonObject { if (guest && room != null) { put("name", room.guest); put("mobile", room.mobile) } })
                put("containsGuest", guest); put("requiresPrivacyReview", guest)
                put("timeline", buildJsonArray {
                    listOf("Requested at" to task.created, "Accepted at" to task.accepted, "Work started" to task.started, "Completed at" to task.completed)
                        .forEach { (label, at) -> if (at != null) add(buildJsonObject { put("label", label); put("value", fmt(at)) }) }
                })
                put("utcOffset", "+05:30"); put("timeZone", zone.id)
                put("stayNotice", room?.let { "Stay ${it.stay} is in house. Check the folio before posting." } ?: "")
                put("pmsReference", r?.reference.orEmpty()); put("billedAt", fmt(r?.billedAt))
            })
        }
    }
}
