/*
 * Deletes one save by id; its auth headers come from BackendClient's addAuthHeaders, reached
 * through the with scope, which receives a possibly null token plus the device id. Any failure
 * returns false.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun deleteSave(saveId: String, token: String?, deviceId: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val req = with(BackendClient) {
                Request.Builder().url("https://quavovia.example/api/saves/$saveId").addAuthHeaders(token, deviceId)
            }.delete().build()
            BackendClient.client.newCall(req).execute().use { resp -> resp.isSuccessful }
        } catch (_: Throwable) { false }
    }
}
