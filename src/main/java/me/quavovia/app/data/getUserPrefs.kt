/*
 * Loads the signed-in user's preferences on the IO dispatcher using a bearer token and builds a
 * UserPrefs from the JSON object. A non-success status, or any exception raised while calling or
 * parsing, gives null.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/me/prefs. Authenticated. Returns the user's saved prefs. */
internal suspend fun getUserPrefs(token: String): BackendClient.UserPrefs? = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("https://backend.example/api/me/prefs")
            .get()
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        BackendClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            val obj = JSONObject(resp.body?.string().orEmpty())
            // Absent fields fall back to defaults: 15 minutes, 8 posts, enrichment on and usage
            // counts of 0. Voice, tonality and both tiers get fixed names whenever takeIfNonEmpty
            // yields null. optLong gives 0 for an absent trial end, and takeIf turns 0 or any
            // negative value into null.
            with(BackendClient) { BackendClient.UserPrefs(
                prefLang = obj.optString("prefLang").takeIfNonEmpty(),
                targetMinutes = obj.optInt("targetMinutes", 15),
                maxPosts = obj.optInt("maxPosts", 8),
                voice = obj.optString("voice").takeIfNonEmpty() ?: "echo",
                tonality = obj.optString("tonality").takeIfNonEmpty() ?: "trust",
                enrich = obj.optBoolean("enrich", true),
                tier = obj.optString("tier").takeIfNonEmpty() ?: "free",
                effectiveTier = obj.optString("effectiveTier").takeIfNonEmpty() ?: "free",
                trialEndsAtMillis = obj.optLong("trialEndsAtMillis", 0L).takeIf { it > 0L },
                episodesUsedThisMonth = obj.optInt("episodesUsedThisMonth", 0),
                monthlyEpisodeCap = obj.optInt("monthlyEpisodeCap", 0),
            ) }
        }
    }.getOrNull()
}
