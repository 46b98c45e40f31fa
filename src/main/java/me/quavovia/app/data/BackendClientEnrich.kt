/*
 * Posts the link as JSON to the enrich endpoint and maps the reply into an EnrichResult. It
 * returns null when the call throws, the status is not 2xx, the body is missing or the JSON cannot
 * be parsed. No Authorization header is sent.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun enrich(url: String, targetLang: String?): BackendClient.EnrichResult? {
    return withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().put("url", url).toString()
            val req = Request.Builder()
                .url("https://quavovia.example/api/enrich")
                .post(json.toRequestBody(BackendClient.JSON))
                .header("Accept", "application/json")
                .apply { if (!targetLang.isNullOrBlank()) header("X-Target-Lang", targetLang) }
                .build()
            BackendClient.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body?.string() ?: return@withContext null
                val j = JSONObject(body)
                // optString returns an empty string for absent keys, so each field passes through
                // takeIfNonEmpty. The arguments are positional, so their order must match
                // EnrichResult's constructor.
                with(BackendClient) { BackendClient.EnrichResult(
                    j.optString("title").takeIfNonEmpty(),
                    j.optString("description").takeIfNonEmpty(),
                    j.optString("image").takeIfNonEmpty(),
                    j.optString("author").takeIfNonEmpty(),
                    j.optString("site").takeIfNonEmpty(),
                    j.optString("translatedTitle").takeIfNonEmpty(),
                    j.optString("translatedDescription").takeIfNonEmpty(),
                    j.optString("translationLang").takeIfNonEmpty(),
                    j.optString("sourceLang").takeIfNonEmpty()
                ) }
            }
        } catch (_: Throwable) { null }
    }
}
