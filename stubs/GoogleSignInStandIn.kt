/*
 * Stand-in for Google sign-in, for runs and tests only (never in the app's manifest): a credential provider that
 * answers MainActivity's Sign in with Google request with a Google ID token credential for the stub account
 * google.staff@hotel.example (staff 9 in StubServer.kt). The ID token is the unsigned `header.payload.sig` that
 * StubServer.kt's hotel_native_google_login reads: base64url parts, payload {"email": ..., "nonce": <the request's nonce>}.
 *
 * How androidx.credentials finds it: with no framework credential service (as before Android 14), the library takes
 * the provider class named by `androidx.credentials.CREDENTIAL_PROVIDER_KEY` meta-data on one of the app's services.
 * `install(context)` makes Robolectric's "credential" system service unavailable and adds such a service entry to its
 * package manager, at run time; call it before the first sign-in.
 */
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStandIn(@Suppress("unused") private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            if (option == null) callback.onError(NoCredentialException("The stand-in only offers Sign in with Google"))
            else callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(EMAIL).setDisplayName("Meera Iyer").setIdToken(idToken(option.nonce)).build()))
        }
    }

    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) =
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>) =
        executor.execute { callback.onResult(null) }

    companion object {
        const val EMAIL = "google.staff@hotel.example"

        fun idToken(nonce: String?): String {
            val part = { text: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray()) }
            return part("""{"alg":"none","typ":"JWT"}""") + "." + part(buildJsonObject { put("email", EMAIL); put("nonce", nonce) }.toString()) + ".stub"
        }

        /** Registers the stand-in as the app's credential provider (Robolectric only). */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName; name = GoogleSignInStandIn::class.java.name; applicationInfo = context.applicationInfo
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name) }
            })
        }
    }
}
