// Stand-in for com.google.android.libraries.identity.googleid (Sign in with Google), NOT the real
// library: only the members QuavoVia's AuthRepository uses. Google's sign-in service is not rebuilt:
// the device's Google account is the e-mail in the system property "quavovia.googleAccount", and it
// signs in with an unsigned ID token "base64url(header).base64url(payload)." (alg "none").
// Without that property (or blank) it fails like a device without a Google account.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.exceptions.GetCredentialException
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

class GetGoogleIdOption private constructor(private val serverClientId: String) : CredentialOption() {

    class Builder {
        private var serverClientId = ""

        /** No effect: the stand-in device has one account, which is always offered. */
        fun setFilterByAuthorizedAccounts(filterByAuthorizedAccounts: Boolean): Builder = this

        fun setServerClientId(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        /** No effect: the stand-in has no account chooser. */
        fun setAutoSelectEnabled(autoSelectEnabled: Boolean): Builder = this

        fun build(): GetGoogleIdOption {
            require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
            return GetGoogleIdOption(serverClientId)
        }
    }

    override fun answer(): Credential {
        val email = System.getProperty("quavovia.googleAccount")?.trim()
        if (email.isNullOrEmpty()) throw GetCredentialException("Kein Google-Konto auf diesem Gerät")
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", serverClientId)
            .put("sub", subjectOf(email))
            .put("email", email)
            .put("email_verified", true)
            .put("name", email.substringBefore('@'))
            .put("iat", now)
            .put("exp", now + 3600)
        val idToken = "${base64Url(header)}.${base64Url(payload)}."
        val data = Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken) }
        return CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)
    }

    private fun base64Url(o: JSONObject): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray(Charsets.UTF_8))

    /** Stable per account: hex of the first 16 bytes of SHA-256 over the lower-cased e-mail. */
    private fun subjectOf(email: String): String =
        MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray(Charsets.UTF_8))
            .take(16).joinToString("") { "%02x".format(it) }
}

class GoogleIdTokenCredential private constructor(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        internal const val BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential = GoogleIdTokenCredential(
            requireNotNull(data.getString(BUNDLE_KEY_ID_TOKEN)) { "Kein Google-ID-Token im Credential" }
        )
    }
}
