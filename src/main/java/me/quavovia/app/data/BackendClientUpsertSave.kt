/*
 * Posts the JSON form of a Save with auth headers on an IO dispatcher and reports whether the
 * server answered with a 2xx status, returning false for any thrown exception.
 */
package me.quavovia.app.data

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BackendClient.upsertSave(save: Save, token: String, deviceId: String): Boolean =
    withContext(Dispatchers.IO) {
        runCatching {
            val body = saveToJson(save).toString().toRequestBody(JSON)
            val request = Request.Builder().url("https://backend.example/api/saves")
                .addAuthHeaders(token, deviceId)
                .post(body)
                .build()
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
