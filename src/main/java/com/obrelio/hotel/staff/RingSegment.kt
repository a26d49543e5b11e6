/*
 * Plays the request sound once and suspends until it ends. The new player is shared through the
 * reference and the service. It is then prepared asynchronously, and the coroutine resumes on
 * completion, error, a skipped start or a setup exception.
 */
package com.obrelio.hotel.staff

import android.media.MediaPlayer
import android.net.Uri
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun CoroutineScope.ringSegment(segment: Ref.ObjectRef<MediaPlayer?>, service: RequestVoiceService, id: Long) = suspendCancellableCoroutine<Unit> { cont ->
        fun finish() { if (cont.isActive) cont.resume(Unit) }
        val player = MediaPlayer().also { segment.element = it; service.player = it }
        player.setAudioAttributes(service.attributes)
        player.setOnCompletionListener { finish() }
        // Returning true marks the error handled, so the completion listener does not fire as
        // well.
        player.setOnErrorListener { _, _, _ -> finish(); true }
        // If the request is stale, inaudible or cancelled, this resumes without playing, so the
        // caller moves on.
        player.setOnPreparedListener { if (cont.isActive && service.fresh(id) && service.audible()) { it.start(); service.app.model.recordReceipt(id, "audio_started") } else finish() }
        // runCatching absorbs stop() failing in a state where it is not allowed.
        cont.invokeOnCancellation { runCatching { player.stop() } }
        try {
            // Prefer the sound configured on the channel, else the bundled one.
            val sound = service.manager.getNotificationChannel("service_requests_v1")?.sound
                ?: Uri.parse("android.resource://${service.packageName}/raw/service_request")
            player.setDataSource(service, sound); player.prepareAsync()
        } catch (_: Exception) { finish() }
    }
