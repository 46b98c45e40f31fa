/*
 * Keeps the app's sign-in state in one StateFlow, seeded at construction from AppPrefs so a saved
 * session resumes as SignedIn. Google sign-in gets an ID token through Credential Manager and
 * exchanges it with BackendClient. Email and password sign-up and sign-in call BackendClient and
 * share handleAuth. Every successful path saves the token and user with AppPrefs before publishing
 * SignedIn, while sign-out and account deletion clear AppPrefs and publish SignedOut. get hands
 * out one instance per process, built on the application context.
 */
package me.quavovia.app.data

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current sign-in state. Uses Credential Manager + Google ID Token Credential to obtain
 * a token, exchanges it with the backend, and persists the resulting session via AppPrefs.
 */
class AuthRepository private constructor(private val appContext: Context) {

    /**
     * SupervisorJob stops one failing background sign-out from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Runs during construction, so an app start with saved credentials begins as SignedIn rather
     * than SignedOut.
     */
    private val _state = MutableStateFlow<AuthState>(restoreInitialState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    sealed interface AuthState {
        data object SignedOut : AuthState
        data object InProgress : AuthState
        data class SignedIn(val user: User, val token: String) : AuthState
        data class Error(val message: String) : AuthState
    }

    data class User(
        val id: String,
        val email: String?,
        val name: String?,
        val pictureUrl: String?,
    )

    /**
     * Returns null for every state except SignedIn, including InProgress and Error.
     */
    fun currentToken(): String? = (state.value as? AuthState.SignedIn)?.token

    suspend fun signIn(activityContext: Context) {
        val webClientId = webClientId()
        // The check runs before InProgress is set, so a missing client ID never leaves the state
        // stuck in progress.
        if (webClientId.isBlank() || webClientId == "REPLACE_WITH_WEB_CLIENT_ID") {
            _state.value = AuthState.Error("Google Web Client ID nicht konfiguriert — siehe strings.xml")
            return
        }
        _state.value = AuthState.InProgress

        val credentialManager = CredentialManager.create(activityContext)
        // Offers all Google accounts on the device, not only ones that signed in before, and
        // always lets the user choose.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val googleIdToken: String = try {
            val credential = credentialManager.getCredential(activityContext, request).credential
            // Only a CustomCredential of the Google ID token type yields a token; any other
            // credential ends in Error.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            } else {
                _state.value = AuthState.Error("Unerwarteter Credential-Typ")
                return
            }
        } catch (e: GetCredentialException) {
            _state.value = AuthState.Error(e.localizedMessage ?: "Sign-in abgebrochen")
            return
        } catch (e: Exception) {
            _state.value = AuthState.Error(e.localizedMessage ?: "Fehler")
            return
        }

        val backend = BackendClient.googleSignIn(googleIdToken)
        if (backend == null) {
            _state.value = AuthState.Error("Backend-Anmeldung fehlgeschlagen")
            return
        }
        val user = User(backend.userId, backend.email, backend.name, backend.pictureUrl)
        // Saving before publishing means observers that see SignedIn can rely on the session being
        // restored after a restart.
        AppPrefs.saveAuth(appContext, backend.token, user)
        _state.value = AuthState.SignedIn(user, backend.token)
    }

    suspend fun signUp(email: String, password: String): Boolean {
        _state.value = AuthState.InProgress
        val outcome = BackendClient.signUpWithPassword(email.trim(), password)
        return handleAuth(outcome)
    }

    suspend fun signIn(email: String, password: String): Boolean {
        _state.value = AuthState.InProgress
        val outcome = BackendClient.signInWithPassword(email.trim(), password)
        return handleAuth(outcome)
    }

    /**
     * Returns true only for Success, so callers can react without reading state.
     */
    private fun handleAuth(outcome: BackendClient.AuthOutcome): Boolean = when (outcome) {
        is BackendClient.AuthOutcome.Success -> {
            val r = outcome.result
            val user = User(r.userId, r.email, r.name, r.pictureUrl)
            AppPrefs.saveAuth(appContext, r.token, user)
            _state.value = AuthState.SignedIn(user, r.token)
            true
        }
        is BackendClient.AuthOutcome.Failure -> {
            _state.value = AuthState.Error(outcome.error.message)
            false
        }
    }

    fun signOut() {
        // Reads the token before clearing, because once state becomes SignedOut currentToken
        // returns null.
        val token = currentToken()
        AppPrefs.clearAuth(appContext)
        _state.value = AuthState.SignedOut
        if (token != null) {
            // Backend sign-out runs in the background with the captured token, and its result
            // never changes the local state.
            scope.launch { BackendClient.signOut(token) }
        }
    }

    suspend fun deleteAccount(): Boolean {
        // Without a token it returns false and leaves state untouched, and after a backend failure
        // the session stays signed in.
        val token = currentToken() ?: return false
        val ok = BackendClient.deleteAccount(token)
        if (ok) {
            AppPrefs.clearAuth(appContext)
            _state.value = AuthState.SignedOut
        }
        return ok
    }

    private fun webClientId(): String {
        val resId = appContext.resources.getIdentifier(
            "google_web_client_id", "string", appContext.packageName,
        )
        return appContext.getString(resId)
    }

    private fun restoreInitialState(): AuthState {
        val saved = AppPrefs.loadAuth(appContext) ?: return AuthState.SignedOut
        // loadAuth's pair holds the token first and the user second, matching the String and User
        // parameter types.
        return AuthState.SignedIn(saved.second, saved.first)
    }

    companion object {
        @Volatile
        private var INSTANCE: AuthRepository? = null

        fun get(context: Context): AuthRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: AuthRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
