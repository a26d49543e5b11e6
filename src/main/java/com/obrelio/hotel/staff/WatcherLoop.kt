package com.obrelio.hotel.staff

import android.os.SystemClock
import com.obrelio.hotel.ApiFailure
import com.obrelio.hotel.number
import com.obrelio.hotel.obj
import com.obrelio.hotel.rows
import com.obrelio.hotel.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

/** What runVoiceLoop runs beside playback: verifies the queue with the server every 4 s. */
suspend fun CoroutineScope.watchService(service: RequestVoiceService) = WatcherLoop(service).run(this)

class WatcherLoop(private val service: RequestVoiceService) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive && service.queue.isNotEmpty()) {
            // Checks the 100 ids verified longest ago; never-verified ids count as 0 and go first.
            val batch = service.queue.toList()
                .sortedBy { service.verified[it] ?: 0L }
                .take(100)
            try {
                val result = withTimeout(4_500L) {
                    service.app.model.api.alertRead("hotel_native_attention", mapOf("ids" to batch.joinToString(",")))
                }
                service.language = result.text(
                    "voiceLanguage",
                    service.app.model.state.value.snapshot.obj("capabilities").text("voiceLanguage", "english")
                )
                // Missing or outside 5..60 seconds falls back to 12 s; 8 becomes 8_000 ms.
                service.intervalMs = result.number("repeatSeconds")
                    .takeIf { it in 5..60 }
                    ?.times(1_000L) ?: 12_000L
                val responded = result.rows("tasks").associateBy { it.number("id") }
                for (id in batch) {
                    val row = responded[id]
                    // Ids absent from the reply or no longer flagged leave the queue.
                    if (row == null || row.text("attention") != "true") {
                        service.remove(id)
                    } else {
                        service.verified[id] = SystemClock.elapsedRealtime()
                        service.metadata[id] = row
                    }
                }
            } catch (failure: ApiFailure) {
                if (failure.sessionInvalid) {
                    // An empty queue fails the while check, so an invalid session ends the loop.
                    service.queue.clear()
                    service.playback?.cancel()
                }
            } catch (failure: Exception) {
                // A withTimeout expiry is a CancellationException too, so it also leaves the loop;
                // other failures retry.
                if (failure is CancellationException) throw failure
            }
            val playing = service.playingId
            if (playing != null && !service.fresh(playing)) service.playback?.cancel()
            delay(4_000L)
        }
    }
}
