package com.obrelio.hotel

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class StaffState(
  val snapshot: JsonObject = JsonObject(emptyMap()),
  val supervisor: JsonObject = JsonObject(emptyMap()),
  val loadedPages: Set<String> = emptySet(),
  val historyPages: Int = 0,
  val historyHasMore: Boolean = false,
  val historyCursor: String = "",
  val queueCursor: String = "",
  val busy: Boolean = false,
  val signedIn: Boolean = false,
  val loaded: Boolean = false,
  val error: String = "",
  val connectionError: Boolean = false,
  val issue: StartIssue? = null,
  val offline: Boolean = false,
  val toast: String = "",
  val updatedAt: String = "",
  val db: String = "SQLite (sqlite.org)",
  val inbox: List<JsonObject> = emptyList(),
  val unreadCount: Long = 0L,
  val availabilityBusy: Boolean = false,
)

class StaffModel(
  private val scope: CoroutineScope,
  private val session: AppSession = InMemoryAppSession(),
  private val resetSessionOnStart: Boolean = false,
) {
  val api = api()
  var callbacks: PlatformCallbacks = object : PlatformCallbacks {
    override fun playAudioCue(cue: String) {}
  }
  var sendPush: (suspend (String, String, String) -> Unit)? = null
  private val mutable = MutableStateFlow(StaffState())
  val state = mutable.asStateFlow()
  private var queuePages = 0
  private var queueToken = 0
  private val historyCache = LinkedHashMap<String, Pair<JsonObject, String>>()
  private val supervisorCache = mutableMapOf<String, JsonObject>()
  private val loginBackoff = resilienceBackoff().start()
  private var pushToken: String? = null
  private var pushPlatform: String? = null
  private var registeredToken: String? = null
  private val recentNotifications = LinkedHashSet<String>()
  private val observedReceipts = LinkedHashSet<String>()
  private var refreshJob: Job? = null
  private var registrationRetryAt = 0L
  private var receiptRetryAt = 0L
  private var historyRequest = 0
  private var historyFilter = mapOf("date" to "", "status" to "", "from" to "", "to" to "", "query" to "", "category" to "")
  private val recentMessages = LinkedHashSet<String>()
  private val cachedInbox = mutableMapOf<String, JsonObject>()
  private var pushTokenNextAt = 0L
  private var pushTokenDelay = 1_000L
  private var notificationNextAt = 0L

private var deviceHealthNextAt = 0L
private var deviceHealthPermission: String? = null

  /**
   * Query and category carry over from the previous filter when not passed; date, status, from and
   * to reset to empty.
   */
  fun loadHistory(
    more: Boolean = false,
    date: String = "",
    status: String = "",
    from: String = "",
    to: String = "",
    query: String = historyFilter["query"] ?: "",
    category: String = historyFilter["category"] ?: "",
  ) {
    val filters = mapOf("date" to date, "status" to status, "from" to from, "to" to to, "query" to query, "category" to category)
    historyFilter = filters
    historyRequest++
    // Responses of superseded requests are dropped.
    val request = historyRequest
    run {
      // A fresh load sends an empty cursor and starts again from the first page.
      val cursor = if (more) mutable.value.historyCursor else ""
      val r = api.get("hotel_native_history", filters + ("before" to cursor))
      if (request != historyRequest) return@run
      val next = r.text("nextCursor")
      mutable.update {
        it.copy(
          loadedPages = it.loadedPages + "History",
          historyPages = if (more) it.historyPages + 1 else 1,
          historyCursor = next,
          historyHasMore = next.isNotBlank(),
        )
      }
    }
  }

  fun loadSupervisor(more: Boolean = false) {
    run {
      val r = api.get(
        "hotel_native_supervisor",
        mapOf("before" to if (more) mutable.value.supervisor.text("nextCursor") else ""),
      )
      mutable.update {
        // A further page is appended to the tasks already shown, without duplicates.
        val combined = if (more) {
          // distinctBy keeps the first row for each id, so a task already shown wins over the same
          // id on the new page.
          val tasks = (it.supervisor.rows("tasks") + r.rows("tasks")).distinctBy { row -> row.number("id") }
          // All other fields, including nextCursor, come from the new page.
          JsonObject(r + ("tasks" to JsonArray(tasks)))
        } else {
          r
        }
        it.copy(loadedPages = it.loadedPages + "Supervisor", supervisor = combined)
      }
    }
  }

  fun loadMoreTasks() {
    run {
      val cursor = mutable.value.queueCursor
      // A blank cursor means there is no further page, so nothing is requested.
      if (cursor.isBlank()) return@run
      val r = api.get("hotel_native_queue", mapOf("before" to cursor))
      queuePages++
      val old = mutable.value.snapshot
      // Tasks are rebuilt with the staff id and online flag from the current snapshot; an id seen
      // twice keeps its earlier row.
      val tasks = (old.rows("tasks") + r.rows("tasks"))
        .map {
          Task(it)
            .forStaff(old.obj("staff").number("id"))
            .forAvailability(old.obj("staff").number("online") == 1L)
        }
        .distinctBy { it.id }
      mutable.update {
        it.copy(
          queueCursor = r.text("nextCursor"),
          snapshot = JsonObject(old + ("tasks" to JsonArray(tasks.map { task -> task.raw }))),
        )
      }
    }
  }

  fun markAllRead() {
    run {
      api.post("hotel_native_read_all")
      mutable.update { state ->
        state.copy(
          unreadCount = 0L,
          inbox = state.inbox.map { e -> JsonObject(e + ("read_at" to JsonPrimitive("read"))) },
        )
      }
    }
  }

  fun reassign(task: JsonObject, staffId: Long, reason: String = "") {
    run {
      api.post(
        "hotel_native_reassign",
        mapOf("task" to task.number("id").toString(), "staff" to staffId.toString(), "reason" to reason),
      )
    }
  }

  fun recordReceipt(alertId: Long, stage: String) {
    scope.launch {
      // Without a push token nothing is sent and the key is not recorded, so the same receipt can
      // be sent once a token arrives.
      val token = pushToken ?: return@launch
      val key = "$alertId:$stage"
      val now = Clock.System.now().toEpochMilliseconds()
      // A receipt is sent at most once per alert and stage. While a retry pause is running, every
      // receipt is skipped, not just the failed one.
      if (observedReceipts.contains(key) || now < receiptRetryAt) return@launch
      observedReceipts.add(key)
      // Keeps only the most recent receipts.
      if (observedReceipts.size > 512) {
        observedReceipts.remove(observedReceipts.first())
      }
      try {
        withTimeout(2_500L) {
          api.post(
            "hotel_native_receipt",
            mapOf("alert" to alertId.toString(), "stage" to stage, "token" to token),
          )
        }
      } catch (e: Exception) {
        // A failed receipt may be sent again, but not before a minute has passed.
        observedReceipts.remove(key)
        // The pause counts from when this attempt started, not from when it failed.
        receiptRetryAt = now + 60_000
        // A timeout counts as a failed receipt and is swallowed; any other cancellation is
        // rethrown so the launching scope can still cancel this coroutine.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
      }
    }
  }

  fun token(value: String, platform: String) {
    // A different token clears the sent receipts, the registration and the device health state, so
    // all of them are redone for the new token.
    if (pushToken != value) {
      observedReceipts.clear()
      registeredToken = null
      registrationRetryAt = 0L
      deviceHealthNextAt = 0L
      deviceHealthPermission = null
    }
    pushToken = value
    pushPlatform = platform
    // While signed out or busy, the token is only stored here.
    if (mutable.value.signedIn && !mutable.value.busy) {
      run { registerToken() }
    }
  }

}
