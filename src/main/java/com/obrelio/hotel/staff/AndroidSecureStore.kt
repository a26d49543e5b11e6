package com.obrelio.hotel.staff

import android.content.Context
import androidx.core.content.edit
import com.obrelio.hotel.SecureStore

/**
 * The session cookie jar and the pending revocation record in the app's private preferences.
 * Every write and clear moves the revision, so HotelApi can tell a stale response from a current one.
 */
class AndroidSecureStore(context: Context) : SecureStore {
    private val preferences = context.getSharedPreferences("hotel_session", Context.MODE_PRIVATE)
    override fun read(): String? = preferences.getString("cookies", null)
    @Synchronized override fun write(value: String) = preferences.edit(commit = true) { putString("cookies", value); putLong("revision", revision() + 1) }
    @Synchronized override fun clear() = preferences.edit(commit = true) { remove("cookies"); putLong("revision", revision() + 1) }
    override fun revision(): Long = preferences.getLong("revision", 0)
    // Synchronized with write and clear, so no other write lands between the check and this write.
    @Synchronized override fun writeIfRevision(value: String, expected: Long): Long? = if (revision() != expected) null else { write(value); revision() }
    override fun saveRevocation(value: String) = preferences.edit(commit = true) { putString("revocation", value) }
    override fun pendingRevocation(): String? = preferences.getString("revocation", null)
    override fun clearRevocation() = preferences.edit(commit = true) { remove("revocation") }
}
