/*
 * Posts a purchase for server-side verification with a bearer token and returns a pair of a
 * success flag and error text, where the text is null on success.
 */
package me.quavovia.app.data

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun BackendClient.verifyIapPurchase(
    platform: String,
    productId: String,
    purchaseToken: String,
    interval: String,
    token: String,
): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject()
            .put("platform", platform)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
            .put("interval", interval)
            .toString()
            .toRequestBody(JSON)
        val request = Request.Builder()
            .url("https://backend.example/api/me/billing/iap-verify")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) Pair(true, null)
            else {
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                Pair(false, detail?.takeIfNonEmpty() ?: "HTTP ${resp.code}")
            }
        }
    }.getOrElse { Pair(false, it.message ?: "Netzwerk-Fehler") }
}
