/*
 * Implements PlatformNotifications on Android, keeping session, language, voice and alert settings
 * in the staff_preferences store and handled-task markers in push_dedup. The silenced_alerts set
 * is shared: reconcile prunes it, audioPaused reads it, and resumeAudio, bindSession and clear
 * drop it. Alert audio runs in RequestVoiceService, which reconcile starts or stops and clear
 * stops. Permission prompts only work after the host assigns the permission callback.
 */
package com.obrelio.hotel.staff

import android.Manifest
import android.animation.ValueAnimator
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obrelio.hotel.PlatformNotifications
import com.google.firebase.FirebaseApp

class AndroidNotifications(private val context: Context) : PlatformNotifications {
    /**
     * Assigned by the hosting screen; requestPermission invokes it only on API 33 and above, and
     * does nothing while it is null.
     */
    var permission: (() -> Unit)? = null

    val binding: String
        get() = context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .getString("session_binding", "") ?: ""

    /**
     * A different identity resets per-session state: clear stops alerts, the new identity is
     * saved, silenced ids are dropped and every push_dedup marker is erased, so earlier handled
     * tasks can alert again.
     */
    override fun bindSession(identity: String) {
        if (binding == identity) return
        clear()
        context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .edit().putString("session_binding", identity).remove("silenced_alerts").apply()
        context.getSharedPreferences("push_dedup", Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /**
     * Defaults to on when never set.
     */
    override var enabled: Boolean
        get() = context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .getBoolean("notifications_enabled", true)
        set(value) {
            context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("notifications_enabled", value).apply()
            // Turning notifications off also runs clear, so audio and shown notifications stop at
            // once.
            if (!value) clear()
        }

    /**
     * Reports the first blocking condition in this order; testAlert needs the exact text Enabled.
     */
    override val status: String
        get() = when {
            FirebaseApp.getApps(context).isEmpty() -> "Push configuration missing"
            !NotificationManagerCompat.from(context).areNotificationsEnabled() ->
                "Notifications blocked — open settings"
            else -> {
                val manager = context.getSystemService(NotificationManager::class.java)
                // A missing channel passes the importance check, then reports muted sound because
                // its sound reads null.
                val channel = manager.getNotificationChannel("service_requests_v1")
                when {
                    channel?.importance == NotificationManager.IMPORTANCE_NONE ->
                        "Request channel blocked — open settings"
                    channel?.sound == null -> "Request sound muted — open settings"
                    manager.currentInterruptionFilter !=
                        NotificationManager.INTERRUPTION_FILTER_ALL -> "Do Not Disturb is on"
                    context.getSystemService(AudioManager::class.java).ringerMode !=
                        AudioManager.RINGER_MODE_NORMAL -> "Phone is silent or on vibrate"
                    else -> "Enabled"
                }
            }
        }

    override var language: String
        get() = context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .getString("ui_language", "en") ?: "en"
        set(value) {
            // Other codes are ignored and the stored language stays.
            if (value in setOf("en", "hi")) {
                context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
                    .edit().putString("ui_language", value).apply()
            }
        }

    override val appVersion: String = BuildConfig.VERSION_NAME
    override val reducedMotion: Boolean
        get() = !ValueAnimator.areAnimatorsEnabled()
    /**
     * True while any alert id is silenced; resumeAudio empties the set.
     */
    override val audioPaused: Boolean
        get() = context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .getStringSet("silenced_alerts", emptySet()).orEmpty().isNotEmpty()

    override var voiceEnabled: Boolean
        get() = context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .getBoolean("ai_voice_enabled", true)
        set(value) {
            context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("ai_voice_enabled", value).apply()
            // The running voice service is told so it can pick up the new setting.
            RequestVoiceService.preferencesChanged()
        }

    override fun reconcile(ids: List<Long>, complete: Boolean) {
        val preferences = context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
        // Silenced ids are stored as strings, so open ids are converted to match.
        val open = ids.map(Long::toString).toSet()
        // Only a complete list prunes silenced ids, e.g. silenced {5, 7} with open [7] leaves {7};
        // a partial list leaves the set as it is.
        if (complete) {
            preferences.edit().putStringSet(
                "silenced_alerts",
                preferences.getStringSet("silenced_alerts", emptySet()).orEmpty().intersect(open),
            ).apply()
        }
        // Pruning above still happens while disabled; the service is neither started nor stopped.
        if (!enabled) return
        try {
            // A complete empty list stops the service; any other call starts it in the foreground
            // with the ids and the complete flag.
            if (ids.isEmpty() && complete) context.stopService(
                Intent(context, RequestVoiceService::class.java),
            ) else ContextCompat.startForegroundService(
                context,
                Intent(context, RequestVoiceService::class.java).setAction("RECONCILE")
                    .putExtra("alert_ids", ids.toLongArray()).putExtra("complete", complete),
            )
        } catch (e: Exception) {
            // The system can refuse a foreground service start, so the failure is only logged and
            // the call returns.
            Log.w("ObreLioVoice", "Alert recovery deferred by system")
        }
    }

    override fun shareDiagnostics(text: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an Activity.
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text),
                "Share diagnostics",
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun resumeAudio() {
        context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .edit().remove("silenced_alerts").apply()
    }

    override fun testAlert() {
        // Any blocker reported by status, such as Do Not Disturb or a silent ringer, skips the
        // test.
        if (!enabled || status != "Enabled") return
        // On API 33 and above, a missing POST_NOTIFICATIONS grant triggers the permission prompt
        // instead of posting.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return requestPermission()
        // The same constant serves as request code and notification id, so repeated tests replace
        // one notification.
        val pending = PendingIntent.getActivity(
            context,
            1_900_000_002,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        try {
            NotificationManagerCompat.from(context).notify(
                1_900_000_002,
                NotificationCompat.Builder(context, "service_requests_v1")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("ObreLio test alert")
                    .setContentText("If you hear the ring, request sound is enabled.")
                    .setContentIntent(pending).setAutoCancel(true).build(),
            )
        } catch (e: SecurityException) {
            // A grant revoked after the check shows up as SecurityException and leads to a prompt.
            requestPermission()
        }
    }

    override fun requestPermission() {
        if (Build.VERSION.SDK_INT >= 33) permission?.invoke()
    }

    override fun openSettings() {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun dismissTask(id: Long) {
        // Marks the task handled in push_dedup; bindSession erases these markers on a session
        // change.
        context.getSharedPreferences("push_dedup", Context.MODE_PRIVATE)
            .edit().putBoolean("handled_$id", true).apply()
        RequestVoiceService.dismiss(id)
        // The notification id is the task id modulo Int.MAX_VALUE, e.g. 2147483650 becomes 3.
        NotificationManagerCompat.from(context)
            .cancel((id % Int.MAX_VALUE).toInt())
    }

    /**
     * Reset shared by bindSession and disabling: drops silenced ids, runs exporter cleanup, stops
     * the voice service and cancels all of the app's notifications.
     */
    override fun clear() {
        context.getSharedPreferences("staff_preferences", Context.MODE_PRIVATE)
            .edit().remove("silenced_alerts").apply()
        SummaryExporter.cleanup(context, true)
        context.stopService(Intent(context, RequestVoiceService::class.java))
        NotificationManagerCompat.from(context).cancelAll()
    }
}
