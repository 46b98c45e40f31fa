/*
 * Sends a bearer-authenticated DELETE to the account endpoint on the IO dispatcher and returns
 * true only for a successful response; network errors and any other Throwable become false.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun deleteAccount(token: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://quavovia.example/api/me/account")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            BackendClient.client.newCall(req).execute().use { resp -> resp.isSuccessful || resp.code == 204 }
        } catch (_: Throwable) { false }
    }
}
