/*
 * Posts an empty body, carrying both the bearer token and a device id header, to the saves adopt
 * endpoint on the IO dispatcher, and returns the server's "adopted" count.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun adoptDeviceSaves(token: String, deviceId: String): Int {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://quavovia.example/api/saves/adopt")
                .header("Authorization", "Bearer $token")
                .header("X-Device-Id", deviceId)
                .post("".toRequestBody(BackendClient.JSON))
                .build()
            BackendClient.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext 0
                val body = resp.body?.string() ?: return@withContext 0
                // optInt gives 0 when the key is absent or not numeric, so callers also get 0 for
                // a non-2xx status, a null body, unparsable JSON or a thrown exception.
                JSONObject(body).optInt("adopted", 0)
            }
        } catch (_: Throwable) { 0 }
    }
}
