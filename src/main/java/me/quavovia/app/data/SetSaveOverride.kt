package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Override eines Saves.
 *
 * Sendet die Aktion [action] für den Save [saveId]. Gibt `true` bei erfolgreicher Antwort
 * zurück, `false` bei Netzwerkfehler oder Fehlerstatus.
 */
suspend fun setSaveOverride(
    action: String,
    saveId: String,
    token: String,
    deviceId: String?,
): Boolean = withContext(Dispatchers.IO) { try {
    val body = JSONObject().put("action", action).toString().toRequestBody(BackendClient.JSON)
    // saveId becomes a path segment; addAuthHeaders sets the auth headers, with deviceId optional.
    val request = Request.Builder().url("https://backend.example/api/saves/$saveId/override")
        .let { with(BackendClient) { it.addAuthHeaders(token, deviceId.orEmpty()) } }
        .post(body)
        .build()
    // Only the status counts; the body is never read, and use closes the response.
    BackendClient.client.newCall(request).execute().use { response -> response.isSuccessful }
} catch (_: Throwable) {
    false
} }
