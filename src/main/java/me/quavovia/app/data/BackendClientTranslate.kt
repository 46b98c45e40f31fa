/*
 * Sends a title and/or description to the translate endpoint on an IO dispatcher and builds a
 * TranslationResult from the JSON reply. It returns null for blank input, a non-2xx reply, a
 * missing body, or any exception caught by runCatching.
 */
package me.quavovia.app.data

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun BackendClient.translate(
    targetLang: String,
    title: String?,
    description: String?,
): BackendClient.TranslationResult? = withContext(Dispatchers.IO) {
    if (targetLang.isBlank()) return@withContext null
    // Only when both fields are null or blank is there nothing to translate, so no request is
    // made; one non-blank field is enough.
    if (title.isNullOrBlank() && description.isNullOrBlank()) return@withContext null
    runCatching {
        val json = JSONObject().apply {
            // Null fields are left out of the JSON, while a blank but non-null field is still put.
            if (title != null) put("title", title)
            if (description != null) put("description", description)
        }.toString()
        val body = json.toRequestBody(JSON)
        val request = Request.Builder()
            .url("https://backend.example/api/translate")
            .post(body)
            .header("X-Target-Lang", targetLang)
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            val text = resp.body?.string() ?: return@runCatching null
            val obj = JSONObject(text)
            BackendClient.TranslationResult(
                obj.optString("translatedTitle").takeIfNonEmpty(),
                obj.optString("translatedDescription").takeIfNonEmpty(),
                obj.optString("translationLang").takeIfNonEmpty(),
                obj.optString("sourceLang").takeIfNonEmpty(),
            )
        }
    }.getOrNull()
}
