/*
 * Polls the status of one digest job by id and maps the reply to BackendClient.JobStatus on the IO
 * dispatcher. A non-2xx status, a missing body or any thrown exception yields null, and so does a
 * reply that lacks jobId or status, because getString throws.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Pollt einen Job-Status. null bei HTTP- oder Netzwerk-Fehler. */
internal suspend fun BackendClient.getJobStatus(jobId: String, token: String): BackendClient.JobStatus? =
    withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("https://backend.example/api/digest/jobs/$jobId")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .get()
                .build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val raw = r.body?.string() ?: return@withContext null
                val obj = JSONObject(raw)
                // durationSeconds defaults to -1 so that absence differs from a real zero: a
                // missing field gives -1 and then null, while 0 stays 0.
                BackendClient.JobStatus(
                    jobId = obj.getString("jobId"),
                    status = obj.getString("status"),
                    errorMessage = obj.optString("error").takeIfNonEmpty(),
                    audioUrl = obj.optString("audioUrl").takeIfNonEmpty(),
                    durationSeconds = obj.optInt("durationSeconds", -1).takeIf { it >= 0 },
                    targetLang = obj.optString("targetLang").takeIfNonEmpty(),
                    voiceTonality = obj.optString("voiceTonality").takeIfNonEmpty(),
                    weekLabel = obj.optString("weekLabel").takeIfNonEmpty(),
                )
            }
        }.getOrNull()
    }
