/*
 * Holds the staff-side app state as one immutable value in which every field has a default, so
 * `StaffState()` builds a usable starting state and updates are made with `copy` replacing only
 * the changed fields.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonObject

/**
 * Equality compares all fields, so changing any one field gives an unequal state. Defaults are
 * empty strings, zero numbers, false flags and empty JSON objects, with these exceptions:
 * `uiLanguage` starts as "en"; voice, background voice and notifications start enabled; the
 * nullable fields, including `summary`, start as null. `copy` is shallow, so lists and JSON
 * objects are shared between copies.
 */
data class StaffState(val billingFilters: BillingFilters = BillingFilters(), val pendingBillingFilters: BillingFilters? = null, val loadedPages: Set<String> = emptySet(), val billing: JsonObject = JsonObject(emptyMap()), val summary: JsonObject? = null, val operationsView: JsonObject = JsonObject(emptyMap()), val actionTaskId: Long? = null, val actionOp: String = "", val completedTask: Task? = null, val noteSavedRevision: Long = 0, val photoUploading: Boolean = false, val noteSavingId: Long? = null, val noteSavedTaskId: Long? = null, val signedIn: Boolean = false, val busy: Boolean = false, val refreshing: Boolean = false, val uiLanguage: String = "en", val audioPaused: Boolean = false, val supportsBackgroundVoice: Boolean = true, val queueCursor: String = "", val historyTotal: Long = 0, val lastSyncMillis: Long = 0L, val voiceEnabled: Boolean = true, val unreadCount: Long = 0, val error: String = "", val feedback: String = "", val challenge: String = "", val resendAtMillis: Long = 0, val codeExpiresMillis: Long = 0, val pushError: String = "", val snapshot: JsonObject = JsonObject(emptyMap()), val history: List<Task> = emptyList(), val rooms: List<JsonObject> = emptyList(), val inbox: List<JsonObject> = emptyList(), val supervisor: JsonObject = JsonObject(emptyMap()), val profile: JsonObject = JsonObject(emptyMap()), val serverOffsetMillis: Long = 0, val notificationStatus: String = "", val notificationsEnabled: Boolean = true, val selected: Task? = null, val historyCursor: String = "", val inboxCursor: String = "")
