/*
 * Sends a bearer-authenticated DELETE to the openai-key endpoint on the IO dispatcher, returning
 * true for a 2xx response and false for other statuses or any thrown exception.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun deleteOpenAiKey(token: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://quavovia.example/api/me/openai-key")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            BackendClient.client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Throwable) { false }
    }
}
