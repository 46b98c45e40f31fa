/*
 * Loads one episode by id, with its script and sources, and builds BackendClient.EpisodeDetail
 * from the JSON on the IO dispatcher. Any HTTP, network or parsing failure collapses to null, so
 * callers cannot tell a missing episode from an outage.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Laedt eine Episode samt Skript und Quellen — null bei HTTP- oder Netzwerk-Fehler. */
internal suspend fun BackendClient.getEpisodeDetail(
    episodeId: String,
    token: String,
): BackendClient.EpisodeDetail? = withContext(Dispatchers.IO) {
    runCatching {
        val req = Request.Builder()
            .url("https://backend.example/api/digest/episodes/$episodeId")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@withContext null
            val raw = r.body?.string() ?: return@withContext null
            val obj = JSONObject(raw)
            // episodeId and audioUrl use getString, so if either is missing, runCatching catches
            // the JSONException and the whole detail is null. durationSeconds and generatedAt fall
            // back to 0.
            val episode = BackendClient.Episode(
                episodeId = obj.getString("episodeId"),
                weekLabel = obj.optString("weekLabel").takeIfNonEmpty(),
                audioUrl = obj.getString("audioUrl"),
                durationSeconds = obj.optInt("durationSeconds", 0),
                targetLang = obj.optString("targetLang").takeIfNonEmpty(),
                voiceTonality = obj.optString("voiceTonality").takeIfNonEmpty(),
                generatedAtMillis = obj.optLong("generatedAt", 0L),
                topics = BackendClient.parseTopics(obj.optJSONArray("topics")),
            )
            val sourcesArr = obj.optJSONArray("sources")
            val sources = buildList {
                // An absent sources array gives n = 0, so the loop never runs, and the !! below
                // only runs when the array exists.
                val n = sourcesArr?.length() ?: 0
                for (i in 0 until n) {
                    val s = sourcesArr!!.getJSONObject(i)
                    // Each entry needs id and url, or the whole call returns null. An unknown
                    // source name such as "Foo" makes valueOf throw and falls back to
                    // SaveSource.Web, a missing one reads "Web", and an empty title becomes the
                    // placeholder "(ohne Titel)".
                    add(
                        BackendClient.EpisodeSource(
                            id = s.getString("id"),
                            url = s.getString("url"),
                            source = runCatching { SaveSource.valueOf(s.optString("source", "Web")) }
                                .getOrDefault(SaveSource.Web),
                            title = s.optString("title").ifEmpty { "(ohne Titel)" },
                            site = s.optString("site").takeIfNonEmpty(),
                            image = s.optString("image").takeIfNonEmpty(),
                            author = s.optString("author").takeIfNonEmpty(),
                        )
                    )
                }
            }
            // scriptText uses optString, so a missing script yields an empty string rather than
            // null.
            BackendClient.EpisodeDetail(
                episode = episode,
                scriptText = obj.optString("scriptText"),
                sources = sources,
            )
        }
    }.getOrNull()
}
