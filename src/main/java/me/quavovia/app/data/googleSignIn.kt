/*
 * Exchanges a Google ID token for a backend session by posting it as JSON, then reads the session
 * token and user fields from the reply. A non-success status or any exception yields null.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/auth/google. Public — no token required.
 * Returns the session token and the user's fields on success.
 */
internal suspend fun googleSignIn(idToken: String): BackendClient.SignInResult? = withContext(Dispatchers.IO) {
    runCatching {
        val payload = JSONObject().put("idToken", idToken).toString()
        val req = Request.Builder()
            .url("https://backend.example/api/auth/google")
            .post(payload.toRequestBody(BackendClient.JSON))
            .header("Accept", "application/json")
            .build()
        BackendClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching null
            val obj = JSONObject(resp.body?.string().orEmpty())
            // The optional user fields are read with opt getters, but the user object, its id and
            // the top-level token use throwing getters. So a reply missing any of these three
            // makes the whole result null rather than partial.
            val user = obj.getJSONObject("user")
            with(BackendClient) { BackendClient.SignInResult(
                token = obj.getString("token"),
                userId = user.getString("id"),
                email = user.optString("email").takeIfNonEmpty(),
                name = user.optString("name").takeIfNonEmpty(),
                pictureUrl = user.optString("pictureUrl").takeIfNonEmpty(),
            ) }
        }
    }.getOrNull()
}
