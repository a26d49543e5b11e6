/*
 * Tests Google sign-in as MainActivity wires it. Each test starts the stub, builds the activity
 * with Robolectric, calls the application model's signInGoogle and polls the model's state. The
 * three cases are a credential provider that answers, no credential service at all, and a chooser
 * that is still open when its activity is destroyed.
 */
package com.obrelio.hotel.staff

import android.content.Context
import com.obrelio.hotel.idleUntil
import com.obrelio.hotel.number
import com.obrelio.hotel.obj
import com.obrelio.hotel.startStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import stubs.GoogleSignInStandIn

/** Google sign-in from MainActivity through androidx.credentials, answered by the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    @Test
    fun signsInWithTheGoogleCredentialCarryingTheChallengeNonce() {
        startStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // GoogleSignInStandIn.install runs on this activity before signInGoogle, so it is in place
        // before the credential request starts.
        GoogleSignInStandIn.install(activity)
        val model = (activity.application as StaffApplication).model
        model.signInGoogle()
        // Waits for either outcome, so a failure shows up in the error assertion below instead of
        // as a timeout.
        idleUntil(what = "Google sign-in") { model.state.value.signedIn || model.state.value.error.isNotBlank() }
        assertEquals("", model.state.value.error)
        // The stub resolves the Google credential's account to staff id 9.
        assertEquals(9L, model.state.value.snapshot.obj("staff").number("id"))
    }

    @Test
    fun withNoCredentialProviderTheActivityReportsThatGoogleSignInCouldNotOpen() {
        startStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Switching the credential service off after setup makes the chooser fail to open. The
        // model reports that failure with the fixed message asserted below.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val model = (activity.application as StaffApplication).model
        model.signInGoogle()
        idleUntil(what = "the failure") { model.state.value.error.isNotBlank() }
        assertEquals("Google sign-in could not open. Check your connection or use email sign-in.", model.state.value.error)
        assertFalse(model.state.value.signedIn)
    }

    @Test
    fun aChooserLeftOpenWhenTheActivityClosesLetsSignInBeTriedAgain() {
        startStub()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = (first.get().application as StaffApplication).model
        // Robolectric's own credential service never answers, so the chooser stays open.
        val launcher = checkNotNull(model.googleLauncher)
        // The model's launcher is wrapped so the test learns when the chooser opens. The original
        // launcher is still called, so the real credential request goes out.
        var opened = false
        model.googleLauncher = { clientId, nonce -> opened = true; launcher(clientId, nonce) }
        model.signInGoogle()
        idleUntil(what = "the chooser") { opened }
        assertTrue(model.state.value.busy)
        // The first activity is destroyed and a second one is created without the first request
        // ever answering. busy must then be cleared, so sign-in can be tried again.
        first.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(model.state.value.busy)
    }
}
