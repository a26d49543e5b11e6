/*
 * Hosts the Compose UI and links the shared app model to Android services: the notification
 * permission, photo picking, summary sharing, Google sign-in and clearing saved credentials.
 * onCreate installs lambdas on app.model and app.notifications for the model to call later, and
 * onDestroy sets them back to null. Each async job records app.model.authGeneration when it starts
 * and checks it again before acting, so a result from an earlier sign-in session, or one that
 * arrives after sign-out, is dropped. Back presses, resume and pause go to the model, and intents
 * carrying an alert id open the matching task.
 */
package com.obrelio.hotel.staff

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import com.obrelio.hotel.HotelStaffApp
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MainActivity : ComponentActivity() {
    private val app get() = application as StaffApplication
    /**
     * The model retries whether the permission was granted or denied; the result flag is not read.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestPermission()) { app.model.retry() }
    private var googleJob: Job? = null
    private var credentialCleanup: Job? = null
    /**
     * Holds the auth generation from when the picker was opened, and null when no picker is open.
     * It is cleared on the first result so a result is matched only once, and it is kept across
     * recreation through the saved-state bundle.
     */
    private var photoGeneration: Long? = null
    private val photos = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val generation = photoGeneration
        photoGeneration = null
        // Ignore picks that belong to an earlier sign-in session
        if (uri == null || generation == null || generation != app.model.authGeneration || !app.model.state.value.signedIn) return@registerForActivityResult
        // Runs a bounded read, a bounds check, a sampled decode, an EXIF fix, a scale to 512 px
        // and JPEG encoding at quality 85, all off the main thread, and yields Base64 text with no
        // line breaks.
        lifecycleScope.launch {
            try {
                val encoded = withContext(Dispatchers.IO) {
                    // The copy stops as soon as the buffer passes 12 MB, so an oversized file is
                    // never fully loaded. A null stream becomes "Photo unavailable".
                    val bytes = contentResolver.openInputStream(uri)?.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var count = input.read(buffer)
                        while (count != -1) {
                            output.write(buffer, 0, count)
                            if (output.size() > 12 * 1024 * 1024) throw IllegalArgumentException("Choose a photo smaller than 12 MB")
                            count = input.read(buffer)
                        }
                        output.toByteArray()
                    } ?: throw IllegalStateException("Photo unavailable")
                    if (bytes.size > 12 * 1024 * 1024) throw IllegalArgumentException("Choose a photo smaller than 12 MB")
                    // A bounds-only decode reads the size without allocating pixels. A width or
                    // height of zero or less means the bytes did not decode as an image.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("Choose a valid image")
                    // Downsample so the longest side is at most 1024 px before decoding
                    var sample = 1
                    // Integer division on the longest side. For 4000x3000, 4000 and 2000 exceed
                    // 1024 but 1000 does not, so sample is 4.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: throw IllegalStateException("Photo unavailable")
                    // BitmapFactory does not apply EXIF orientation, so it is read from the
                    // original bytes and applied with a matrix. Orientations not listed leave the
                    // matrix as identity.
                    val orientation = ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    val matrix = Matrix().apply {
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                            ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                        }
                    }
                    val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    // The scale is never above 1, so small images are not enlarged. For 1000x750
                    // it is 0.512, giving 512x384, and coerceAtLeast keeps a very thin image from
                    // reaching zero width or height.
                    val scale = minOf(1f, 512f / maxOf(oriented.width, oriented.height))
                    val scaled = Bitmap.createScaledBitmap(oriented, (oriented.width * scale).toInt().coerceAtLeast(1), (oriented.height * scale).toInt().coerceAtLeast(1), true)
                    val output = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                    // createBitmap and createScaledBitmap may return their input unchanged, so the
                    // identity checks recycle each distinct bitmap exactly once.
                    Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP).also { scaled.recycle(); if (oriented !== scaled) oriented.recycle(); if (bitmap !== oriented && bitmap !== scaled) bitmap.recycle() }
                }
                // Checked again because the session may change while the file is being processed.
                if (generation == app.model.authGeneration && app.model.state.value.signedIn) app.model.uploadPhoto(encoded)
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still stops, instead of being reported
                // as a photo error.
                if (error is CancellationException) throw error
                // The messages thrown above, such as the size limit, reach the user only while the
                // session is unchanged.
                if (generation == app.model.authGeneration) app.model.platformError(error.message ?: "Photo could not be processed")
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        // A picker opened before the activity was recreated still belongs to its session.
        photoGeneration = savedInstanceState?.takeIf { it.containsKey("photoGeneration") }?.getLong("photoGeneration")
        enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT), SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT))
        // Light bar icons in day mode and dark ones in night mode keep them readable against the
        // transparent bars.
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).apply { isAppearanceLightStatusBars = !dark; isAppearanceLightNavigationBars = !dark }
        // The runtime notification permission exists only from API 33, so on older devices this
        // does nothing.
        app.notifications.permission = { if (Build.VERSION.SDK_INT >= 33) permissions.launch(Manifest.permission.POST_NOTIFICATIONS) }
        // Cancels any Google attempt still in progress and clears stored credentials. Failures,
        // and a wait longer than 3 seconds, are ignored. The job is kept so the next Google
        // sign-in can wait for it.
        app.model.signedOut = { googleJob?.cancel(); credentialCleanup = lifecycleScope.launch { try { withTimeout(3_000) { CredentialManager.create(this@MainActivity).clearCredentialState(ClearCredentialStateRequest()) } } catch (_: Exception) {} } }
        // The generation is recorded before launch so the result callback can check which session
        // it belongs to.
        app.model.photoLauncher = { photoGeneration = app.model.authGeneration; photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        // Runs in the activity's scope, so it is cancelled with the activity. "text" copies the
        // summary, "whatsapp" renders PNG for a WhatsApp target, and any other format is rendered
        // as given.
        app.model.shareLauncher = { summary, format ->
            withContext(lifecycleScope.coroutineContext) {
                val generation = app.model.authGeneration
                if (format == "text") {
                    SummaryExporter.copy(this@MainActivity, summary)
                } else {
                    val files = withContext(Dispatchers.IO) { SummaryExporter.render(this@MainActivity, summary, if (format == "whatsapp") "png" else format) }
                    // Drop the rendered files if the session changed while rendering
                    if (generation != app.model.authGeneration || !app.model.state.value.signedIn) {
                        files.forEach { it.delete() }
                        // The files are deleted before the CancellationException reaches the
                        // caller, so nothing from the old session is left behind.
                        throw CancellationException("Session changed")
                    }
                    val share = SummaryExporter.shareIntent(this@MainActivity, files, if (format == "whatsapp") "png" else format)
                    val whatsapp = if (format == "whatsapp") SummaryExporter.whatsAppIntent(this@MainActivity, share) else null
                    try {
                        startActivity(whatsapp ?: Intent.createChooser(share, "Share ObreLio summary"))
                    } catch (error: ActivityNotFoundException) {
                        // Only the WhatsApp intent falls back to the chooser. A chooser that fails
                        // is passed on to the caller.
                        if (whatsapp == null) throw error
                        startActivity(Intent.createChooser(share, "Share ObreLio summary"))
                    }
                }
            }
        }
        // Cancelling the previous job means only one credential request runs at a time. The
        // captured generation travels with the token so the model can reject a stale result.
        app.model.googleLauncher = { clientId, nonce ->
            val generation = app.model.authGeneration
            googleJob?.cancel()
            googleJob = lifecycleScope.launch {
            try {
                // Wait for a pending credential clear from sign-out to finish first
                credentialCleanup?.join()
                if (generation != app.model.authGeneration) throw CancellationException("Session changed")
                val option = GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val result = CredentialManager.create(this@MainActivity).getCredential(this@MainActivity, request)
                val credential = result.credential
                // Only a Google ID token credential is accepted. Any other credential type is
                // reported like a failure to open.
                if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) throw IllegalArgumentException("Google sign-in returned an unsupported credential")
                app.model.googleCredential(GoogleIdTokenCredential.createFrom(credential.data).idToken, generation)
            } catch (_: GetCredentialCancellationException) {
                // The user closed the chooser, so sign-in is reset without an error message.
                if (generation == app.model.authGeneration) app.model.googleCancelled()
            } catch (_: NoCredentialException) {
                if (generation == app.model.authGeneration) { app.model.googleCancelled(); app.model.platformError("No Google account is available. Add an account on this phone or use email sign-in.") }
            } catch (error: Exception) {
                // A chooser closed with the activity leaves sign-in open to a new attempt.
                if (error is CancellationException) { if (generation == app.model.authGeneration) app.model.googleCancelled(); throw error }
                // Every other failure resets sign-in and shows a generic message, but only for the
                // current session.
                if (generation == app.model.authGeneration) { app.model.googleCancelled(); app.model.platformError("Google sign-in could not open. Check your connection or use email sign-in.") }
            }
            }
        }
        onBackPressedDispatcher.addCallback(this) { app.model.back() }
        setContent { HotelStaffApp(app.model) }
        // Handles the intent that started the activity; later ones arrive through onNewIntent.
        handle(intent)
    }
    /**
     * The alert id is a string extra parsed as a Long. A missing or non-numeric value is ignored.
     */
    private fun handle(value: Intent?) { val id = value?.getStringExtra("alert_id")?.toLongOrNull(); if (id != null) app.model.openTask(id) }
    /**
     * setIntent makes the newest intent the one the activity reports as current.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handle(intent) }
    /**
     * Clearing the lambdas leaves the model and notifications without references to this activity.
     */
    override fun onDestroy() { googleJob?.cancel(); credentialCleanup?.cancel(); app.notifications.permission = null; app.model.googleLauncher = null; app.model.photoLauncher = null; app.model.shareLauncher = null; app.model.signedOut = null; super.onDestroy() }
    /**
     * Written only while a picker is open, which matches the containsKey check in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); photoGeneration?.let { outState.putLong("photoGeneration", it) } }
    override fun onResume() { super.onResume(); app.model.resume() }
    /**
     * The model is paused before the framework's own pause handling runs.
     */
    override fun onPause() { app.model.pause(); super.onPause() }
}
