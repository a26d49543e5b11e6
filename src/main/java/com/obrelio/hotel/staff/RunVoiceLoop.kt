/*
 * Repeats voice alerts for queued requests, one at a time, while a side job watches the service.
 * Each pass picks one due request, records when it played, and joins its playback before choosing
 * again. The loop ends when the queue empties, the session or notifications are off, or the
 * bindings differ. It then stops the service.
 */
package com.obrelio.hotel.staff

import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun CoroutineScope.runVoiceLoop(intent: Intent?, service: RequestVoiceService) {
    val watcher = launch { watchService(service) }
    if (intent?.getBooleanExtra("initial_notified", false) == true) {
        delay(3_000)
    }
    while (isActive && service.queue.isNotEmpty() && service.app.model.api.hasSession && service.app.notifications.enabled && service.binding == service.app.notifications.binding) {
        // An id never played defaults to -intervalMs, so it is always due. The ordering takes the
        // highest priorityRank first: rank 2 gives key 1 and beats rank 1's key 2. Ties go to the
        // later stamp time, then the smaller id as Int.
        val now = SystemClock.elapsedRealtime()
        // Pick the most urgent fresh request whose replay interval has elapsed.
        val id = service.queue.filter { service.fresh(it) && now - (service.lastPlayed[it] ?: -service.intervalMs) >= service.intervalMs }
            .minWithOrNull(compareBy<Long> { 3 - service.priorityRank(it) }.thenByDescending { service.stamps[it]?.time.orEmpty() }.thenBy(Long::toInt))
        if (id == null) {
            // Polls every 300 ms until some request's interval has elapsed.
            delay(300)
            continue
        }
        service.playingId = id
        // The interval is stamped before playback, so it counts from the start of play.
        service.lastPlayed[id] = now
        service.playback = launch { service.playRequest(id) }
        service.playback?.join()
        // Cleared after join, so these fields are null whenever nothing is playing.
        service.playback = null; service.playingId = null
    }
    watcher.cancel(); service.stopSelf()
}
