/*
 * Sends a bearer-authenticated DELETE for one digest episode, with the id inserted directly into
 * the URL path, and returns whether the status was 2xx; thrown exceptions yield false.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun deleteEpisode(episodeId: String, token: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://quavovia.example/api/digest/episodes/$episodeId")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            BackendClient.client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Throwable) { false }
    }
}
