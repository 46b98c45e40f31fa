/*
 * Fetches the backend's queue preview on the IO dispatcher using a bearer token and maps the JSON
 * into a QueuePreview. A non-success status, or any exception thrown while calling or parsing,
 * gives null.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * GET /api/saves/queue-preview. Authenticated.
 *
 * Returns the backend's current selection of saves (`selected_ids`)
 * together with the eligible total and the queue's target minutes and
 * post limit.
 */
internal suspend fun getQueuePreview(token: String): BackendClient.QueuePreview? = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("https://backend.example/api/saves/queue-preview")
            .get()
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        BackendClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            // An absent body becomes an empty string, which JSONObject rejects by throwing, so the
            // result is null.
            val obj = JSONObject(resp.body?.string().orEmpty())
            val arr = obj.optJSONArray("selected_ids")
            // A set keeps one copy of each id, so an id listed twice counts once. A missing array
            // leaves the set empty.
            val ids = HashSet<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) ids.add(arr.getString(i))
            }
            // Absent numbers fall back to defaults: the total becomes the count of distinct ids,
            // minutes 15 and posts 8.
            BackendClient.QueuePreview(
                selectedIds = ids,
                totalEligible = obj.optInt("total_eligible", ids.size),
                targetMinutes = obj.optInt("target_minutes", 15),
                maxPosts = obj.optInt("max_posts", 8),
            )
        }
    }.getOrNull()
}
