package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Hinterlegt einen eigenen OpenAI-API-Schlüssel des Nutzers. Liefert im Fehlerfall die
 * `detail`-Fehlermeldung des Servers (sonst "HTTP <Code>" bzw. die Fehlermeldung der
 * Ausnahme), null bei Erfolg.
 */
suspend fun setOpenAiKey(key: String, token: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) { try {
    val body = JSONObject().put("key", key).toString().toRequestBody(BackendClient.JSON)
    val request = Request.Builder()
        .url("https://backend.example/api/me/openai-key")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    BackendClient.client.newCall(request).execute().use { response ->
        val responseBody = response.body?.string() ?: ""
        if (response.isSuccessful) {
            true to null
        } else {
            // The error body need not be JSON; a parse failure, missing or empty "detail" falls
            // back to the status, e.g. "HTTP 500".
            val detail = runCatching { JSONObject(responseBody).optString("detail") }.getOrNull()
            false to (detail?.takeIf { it.isNotEmpty() } ?: "HTTP ${response.code}")
        }
    }
} catch (e: Throwable) {
    // A thrown error without a message reports the fixed network text instead.
    false to (e.message ?: "Netzwerk-Fehler")
} }
