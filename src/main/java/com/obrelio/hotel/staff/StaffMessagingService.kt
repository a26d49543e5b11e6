/*
 * Handles push messages for signed-in staff: each message must name a positive alert id, is
 * recorded as received, is filtered against a per-alert sequence kept in shared preferences, and
 * is then checked against the server before anything is shown. Model calls are posted to the main
 * looper through onModel, while each server lookup blocks the receiving thread for at most 3.5
 * seconds. Attention events the server confirms produce an audible high-priority notification and
 * can start a voice service; unconfirmed ones stay silent, and status updates can only dismiss.
 */
package com.obrelio.hotel.staff

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.obrelio.hotel.deskTranslation
import com.obrelio.hotel.text
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

class StaffMessagingService : FirebaseMessagingService() {
    /**
     * Posts the block to the main thread's queue, so model calls run there in posting order rather
     * than on the thread that delivers the message.
     */
    private fun onModel(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }
    override fun onNewToken(token: String) { onModel { (application as StaffApplication).model.token(token, "android") } }
    override fun onMessageReceived(message: RemoteMessage) {
        val app = application as StaffApplication
        if (!app.model.api.hasSession) return
        // A missing, non-numeric, zero or negative alert_id drops the message before anything is
        // recorded.
        val id = message.data["alert_id"]?.toLongOrNull()?.takeIf { it > 0 } ?: return
        onModel { app.model.recordReceipt(id, "received") }
        val kind = message.data["event_kind"].orEmpty(); val attention = kind in listOf("new_assignment", "escalated_l1", "escalated_l2")
        // With notifications switched off, the model is only asked to retry, and nothing is posted
        // or deduplicated.
        if (!app.notifications.enabled) { onModel { app.model.retry() }; return }
        // A missing or non-numeric event_id gives a sequence of 0, which skips the ordering check
        // below.
        val eventId = message.data["event_id"].orEmpty(); val dedup = getSharedPreferences("push_dedup", MODE_PRIVATE); val sequence = eventId.toLongOrNull() ?: 0L
        dedup.edit().putLong("last_seen_${id}", System.currentTimeMillis()).apply()
        // Drops replays and out-of-order pushes without a retry: with last_sequence_7 at 12, an
        // event_id of 12 or 10 for alert 7 returns here, while 13 passes and becomes the new mark.
        if (sequence > 0 && sequence <= dedup.getLong("last_sequence_$id", 0)) return
        if (sequence > 0) dedup.edit().putLong("last_sequence_$id", sequence).apply()
        if (!attention) {
            // Status updates only dismiss a local alert that the server no longer flags for attention.
            val current: JsonObject? = try { runBlocking { withTimeout(3500L) { app.model.api.alertRead("hotel_native_detail", mapOf("alertId" to id.toString())) } } } catch (_: Exception) { null }
            // A failed or timed-out lookup yields null, so the local alert is kept rather than
            // dismissed.
            if (current?.text("attention") == "false") {
                app.notifications.dismissTask(id)
            }
            onModel { app.model.retry() }; return
        }
        var verifiedAttention = false
        if (attention) {
            val current: JsonObject? = try { runBlocking { withTimeout(3500L) { app.model.api.alertRead("hotel_native_detail", mapOf("alertId" to id.toString())) } } } catch (_: Exception) { null }
            // With no server answer the notification is still posted, but silent and with the
            // refresh wording.
            if (current == null) verifiedAttention = false
            else if (current.text("attention") != "true") { app.notifications.dismissTask(id); onModel { app.model.retry() }; return }
            else { verifiedAttention = true; dedup.edit().remove("handled_$id").apply() }
        }
        // Removes any earlier notification for this alert, so the new one counts as fresh and
        // setOnlyAlertOnce does not mute it.
        if (attention) NotificationManagerCompat.from(this).cancel((id % Int.MAX_VALUE).toInt())
        // Alert ids are folded into an Int for both the request code and the notification id:
        // 2147483649 % 2147483647 gives 2, so different alerts can share a slot.
        val intent = PendingIntent.getActivity(this, (id % Int.MAX_VALUE).toInt(), Intent(this, MainActivity::class.java).putExtra("alert_id", id.toString()), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this, "service_requests_v1").setSmallIcon(R.drawable.ic_notification).setContentTitle("ObreLio Hotel Staff").setContentText(deskTranslation(if (attention && verifiedAttention) "New request assigned to you · tap to respond" else if (attention) "Request update · open to refresh" else "Request ${kind.replace('_', ' ')}", app.notifications.language)).setContentIntent(intent).addAction(0, "Open request", intent).setPriority(if (attention) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW).setOnlyAlertOnce(true).setCategory(NotificationCompat.CATEGORY_EVENT).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        if (!attention || !verifiedAttention) builder.setSilent(true)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions post
        // without the check.
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            try {
                NotificationManagerCompat.from(this).notify((id % Int.MAX_VALUE).toInt(), builder.build())
                onModel { app.model.recordReceipt(id, "notification_posted") }
            } catch (_: SecurityException) { Log.w("ObreLioPush", "Notification permission changed before posting") }
        }
        // If the voice service fails to start, the failure is only logged and the posted
        // notification stays.
        if (attention && verifiedAttention && message.priority == RemoteMessage.PRIORITY_HIGH) {
            try { ContextCompat.startForegroundService(this, Intent(this, RequestVoiceService::class.java).putExtra("alert_id", id).putExtra("initial_notified", true)) } catch (_: Exception) { Log.w("ObreLioVoice", "Background audio start unavailable; request notification remains visible") }
        }
        Log.i("ObreLioPush", if (attention) "Pending assignment notification received" else "Silent task status update received")
        onModel { app.model.retry() }
    }
}
