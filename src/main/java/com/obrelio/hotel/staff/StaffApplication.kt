/*
 * Sets up process-wide state at app start. It first prunes stored push-dedup records in one edit,
 * then registers the service request channel. It then builds the notifications helper and the
 * staff model that the voice service reaches through app. The push token callback runs last and
 * hands the token to the model.
 */
package com.obrelio.hotel.staff

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.content.edit
import com.obrelio.hotel.HotelApi
import com.obrelio.hotel.StaffModel
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.ktor.client.engine.okhttp.OkHttp

class StaffApplication : Application() {
    /**
     * Both are set only in onCreate; reading either before then throws.
     */
    lateinit var model: StaffModel
    lateinit var notifications: AndroidNotifications

    override fun onCreate() {
        super.onCreate()
        val store = getSharedPreferences("push_dedup", MODE_PRIVATE)
        // 90L keeps the math in Long: 90 days is 7,776,000,000 ms, beyond Int range.
        val cutoff = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000
        // Keep dedup entries only for the most recent ids seen within the cutoff.
        store.all.keys.filter { it.startsWith("last_seen_") }
            .map { it.removePrefix("last_seen_") to store.getLong(it, 0) }
            .filter { it.second >= cutoff }.sortedByDescending { it.second }
            .take(2_000).map { it.first }.toSet().also { retained -> store.edit {
                // For ids outside the retained set, keys under all three prefixes are removed,
                // including ids with no last_seen_ entry. Keys with other prefixes are kept. With
                // 2,500 recent ids, the 500 oldest lose all their entries.
                store.all.keys.forEach { key -> val id = when {
                    key.startsWith("last_seen_") -> key.removePrefix("last_seen_"); key.startsWith("last_sequence_") -> key.removePrefix("last_sequence_"); key.startsWith("handled_") -> key.removePrefix("handled_"); else -> null
                }; if (id != null && id !in retained) remove(key) }
            } }
        // Android keeps the sound and vibration of an existing channel, so these settings apply
        // only when it is first created.
        val channel = NotificationChannel("service_requests_v1", "Hotel service requests", NotificationManager.IMPORTANCE_HIGH).apply {
            // The pattern is no delay, 250 ms on, 150 ms off, 250 ms on.
            description = "Assigned work and authorized escalations"; enableVibration(true); vibrationPattern = longArrayOf(0, 250, 150, 250)
            setSound(Uri.parse("android.resource://$packageName/raw/service_request"), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        notifications = AndroidNotifications(this)
        // The model takes the notifications helper, so that must be built first.
        model = StaffModel(HotelApi(BuildConfig.API_URL, AndroidSecureStore(this), OkHttp.create()), notifications)
        // The token is requested only when Firebase initializes, and is sent tagged "android".
        if (FirebaseApp.initializeApp(this) != null) FirebaseMessaging.getInstance().token.addOnSuccessListener { model.token(it, "android") }
    }
}
