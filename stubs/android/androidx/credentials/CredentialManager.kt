// Stand-in for androidx.credentials (Credential Manager), NOT the real library: only the members
// QuavoVia's AuthRepository uses. No credential provider runs here; each option answers itself
// (see GetGoogleIdOption), synchronously.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.GetCredentialException

class CredentialManager private constructor() {

    /** Answers the request's first option; throws GetCredentialException as the device would. */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val option = request.credentialOptions.firstOrNull()
            ?: throw GetCredentialException("Keine Anmeldeoption angefragt")
        return GetCredentialResponse(option.answer())
    }

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}

abstract class CredentialOption {
    /** What the device answers to this option; the stand-in's replacement for a provider. */
    internal abstract fun answer(): Credential
}

class GetCredentialRequest private constructor(internal val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(credentialOption: CredentialOption): Builder = apply { options.add(credentialOption) }
        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse internal constructor(val credential: Credential)

abstract class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)
