package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * GET /api/me/openai-key. Authenticated.
 * Returns whether the signed-in user has an OpenAI key on file
 * and the last four chars (when set).
 */
internal suspend fun getOpenAiKeyStatus(token: String): BackendClient.OpenAiKeyStatus? = withContext(Dispatchers.IO) {
    // Any network, I/O or JSON parse failure is caught here and returned as null, the same as a
    // non-2xx response.
    runCatching {
        val req = Request.Builder()
            .url("https://backend.example/api/me/openai-key")
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        BackendClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            // A missing body becomes "", which JSONObject rejects, so an empty reply also yields
            // null.
            val obj = JSONObject(resp.body?.string().orEmpty())
            with(BackendClient) { BackendClient.OpenAiKeyStatus(
                connected = obj.optBoolean("connected"),
                lastFour = obj.optString("last_four").takeIfNonEmpty(),
            ) }
        }
    }.getOrNull()
}
