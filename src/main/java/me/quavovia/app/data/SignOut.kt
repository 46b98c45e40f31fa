package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Meldet den Nutzer serverseitig ab. Liefert `true` bei erfolgreicher Antwort, sonst `false`.
 */
suspend fun signOut(token: String): Boolean = withContext(Dispatchers.IO) {
    // The blocking call runs on the IO dispatcher; withContext still ends in a cancellation when
    // the caller is cancelled.
    try {
        val request = Request.Builder()
            .url("https://backend.example/api/auth/signout")
            .header("Authorization", "Bearer $token")
            .post("".toRequestBody(BackendClient.JSON))
            .build()
        // Only the status counts; network errors also give false.
        BackendClient.client.newCall(request).execute().use { it.isSuccessful }
    } catch (_: Throwable) {
        false
    }
}
