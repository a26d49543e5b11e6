/*
 * Maps a notification status text to granted, denied, provisional or unknown. Muted sound, silent
 * mode and Do Not Disturb still count as granted, and unmatched text gives unknown.
 */
package com.obrelio.hotel

internal fun diagnosticNotificationPermission(status: String) = when (status) {
    "Enabled" -> "granted"
    "Notifications blocked — open settings" -> "denied"
    "Request channel blocked — open settings" -> "denied"
    "Request sound muted — open settings" -> "granted"
    "Phone is silent or on vibrate" -> "granted"
    "Do Not Disturb is on" -> "granted"
    "Notifications are delivered quietly — open settings" -> "provisional"
    else -> "unknown"
}
