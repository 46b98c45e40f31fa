/*
 * Sends a partial preferences update as a JSON POST with a bearer token on the IO dispatcher, then
 * rebuilds a UserPrefs from the server's response body. Building the request, the blocking call
 * and the parsing all run inside one try, so a thrown error such as malformed JSON yields null,
 * the same as a non-success status.
 */
package me.quavovia.app.data

import me.quavovia.app.data.BackendClient.UserPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Aktualisiert die Einstellungen des angemeldeten Nutzers; nur nicht-null Felder werden
 * gesendet. Liefert die Einstellungen aus der Antwort oder null bei Fehler.
 */
suspend fun setUserPrefs(
    token: String,
    prefLang: String?,
    targetMinutes: Int?,
    maxPosts: Int?,
    voice: String?,
    tonality: String?,
    enrich: Boolean?,
): UserPrefs? = withContext(Dispatchers.IO) { try {
    // A null argument leaves its key out rather than writing JSON null; for example, passing only
    // maxPosts = 5 gives the body {"maxPosts":5}, and all nulls give {}.
    val obj = JSONObject().apply {
        if (prefLang != null) put("prefLang", prefLang)
        if (targetMinutes != null) put("targetMinutes", targetMinutes)
        if (maxPosts != null) put("maxPosts", maxPosts)
        if (voice != null) put("voice", voice)
        if (tonality != null) put("tonality", tonality)
        if (enrich != null) put("enrich", enrich)
    }
    val body = obj.toString().toRequestBody(BackendClient.JSON)
    val request = Request.Builder().url("https://backend.example/api/me/prefs")
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json").post(body).build()
    // use closes the response, including on the early return below.
    BackendClient.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) null else {
            // A success status with no body returns null from the whole withContext block, not
            // just from this lambda.
            val text = response.body?.string() ?: return@withContext null
            // Tier, trial and usage counters are read from this response even though this request
            // never sends them.
            val json = JSONObject(text)
            // Missing or empty fields get defaults: 15 minutes, 8 posts, "echo", "trust", enrich
            // true, tiers "free", counters 0; prefLang stays null, also when it is JSON null.
            UserPrefs(
                prefLang = if (json.isNull("prefLang")) null else json.optString("prefLang").takeIf(String::isNotEmpty),
                targetMinutes = json.optInt("targetMinutes", 15),
                maxPosts = json.optInt("maxPosts", 8),
                voice = json.optString("voice").takeIf(String::isNotEmpty) ?: "echo",
                tonality = json.optString("tonality").takeIf(String::isNotEmpty) ?: "trust",
                enrich = json.optBoolean("enrich", true),
                tier = json.optString("tier").takeIf(String::isNotEmpty) ?: "free",
                effectiveTier = json.optString("effectiveTier").takeIf(String::isNotEmpty) ?: "free",
                // 0 bedeutet: kein Testzeitraum
                trialEndsAtMillis = json.optLong("trialEndsAtMillis", 0L).takeIf { it > 0L },
                episodesUsedThisMonth = json.optInt("episodesUsedThisMonth", 0),
                monthlyEpisodeCap = json.optInt("monthlyEpisodeCap", 0),
            )
        }
    }
} catch (_: Throwable) {
    null
} }
