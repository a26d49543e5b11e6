package com.obrelio.hotel.staff

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obrelio.hotel.idleUntil
import com.obrelio.hotel.signIn
import com.obrelio.hotel.startStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.GoogleSignInStandIn

/**
 * The start command (`mvn -q test -Dtest=StartApp`, not part of the normal test run): starts the stub hotel
 * API and the app under Robolectric, saves the first screen to start-screen.png in the build dir, then signs
 * in as Asha through the app's model and saves the desk to start-desk.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val out = File(System.getProperty("stub.keystore", "target/stub-tls.p12")).absoluteFile.parentFile

    @Test
    fun start() {
        val url = startStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        GoogleSignInStandIn.install(activity) // the Google sign-in stand-in (stubs/), registered for this run only
        idleUntil(5_000) { activity.window.decorView.width > 0 }
        save(activity, "start-screen.png")
        println("""
            |App started against the stub hotel API at $url.
            |To sign in: enter asha@hotel.example (supervisor, billing, operations) or ravi@hotel.example and send the code;
            |the stub prints the code it mailed ("[stub] mail to …"). Google sign-in: staff 9, google.staff@hotel.example.
            |Screens saved in $out: start-screen.png (first screen), start-desk.png (desk after signing in as Asha).
            """.trimMargin())
        val model = ApplicationProvider.getApplicationContext<StaffApplication>().model
        signIn(model)
        idleUntil { model.state.value.snapshot.isNotEmpty() }
        save(activity, "start-desk.png")
    }

    private fun save(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
