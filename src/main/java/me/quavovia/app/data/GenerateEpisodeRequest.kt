/*
 * Starts a backend generate job and returns a GenerateJobOutcome, either Enqueued with the new job
 * id or Failure with a readable message. The blocking call runs on the IO dispatcher.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Stoesst den Backend-Generate-Job an. `targetLang`/`tonality` sind optional und werden nur
 *  mitgeschickt, wenn sie gesetzt sind. */
internal suspend fun BackendClient.generateEpisode(
    token: String,
    targetLang: String?,
    tonality: String?,
): BackendClient.GenerateJobOutcome = withContext(Dispatchers.IO) {
    // The request phase has its own catch, so a network exception becomes a Failure carrying its
    // message before any response exists.
    val response = try {
        // Only non-null options are put, so with both null the body is {}.
        val body = JSONObject().apply {
            targetLang?.let { put("targetLang", it) }
            tonality?.let { put("tonality", it) }
        }
        val req = Request.Builder()
            .url("https://backend.example/api/digest/generate")
            .post(body.toString().toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        client.newCall(req).execute()
    } catch (t: Throwable) {
        return@withContext BackendClient.GenerateJobOutcome.Failure(t.message ?: "Netzwerk-Fehler")
    }
    runCatching {
        response.use { r ->
            val raw = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // Fehlertext steht unter "detail"; bei strukturierten Objekten wird "message" extrahiert.
                val detailMessage = runCatching {
                    // A detail object yields its message field, and any other detail value is used
                    // through toString. A body that is not JSON, or that has no detail, throws
                    // here and gives null.
                    val detailRaw = JSONObject(raw).get("detail")
                    if (detailRaw is JSONObject) detailRaw.optString("message")
                    else detailRaw.toString()
                }.getOrNull()
                // For example, a 503 with an HTML body has no readable detail, so the message
                // becomes "HTTP 503".
                val message = detailMessage?.takeIfNonEmpty() ?: "HTTP ${r.code}"
                return@withContext BackendClient.GenerateJobOutcome.Failure(message)
            }
            val obj = JSONObject(raw)
            // A success body without jobId throws here, and getOrElse below turns that into a
            // Failure.
            BackendClient.GenerateJobOutcome.Enqueued(obj.getString("jobId"))
        }
    }.getOrElse { BackendClient.GenerateJobOutcome.Failure(it.message ?: "Netzwerk-Fehler") }
}
