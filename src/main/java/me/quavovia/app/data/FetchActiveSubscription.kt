/*
 * Fetches the caller's active subscription with a bearer token and maps the JSON reply to
 * BackendClient.ActiveSubscription on the IO dispatcher, so the blocking OkHttp call stays off the
 * caller's thread. A non-2xx status, a missing body or any thrown exception yields null.
 */
package me.quavovia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Liest die aktive Subscription — null bei HTTP- oder Netzwerk-Fehler. */
internal suspend fun BackendClient.getActiveSubscription(token: String): BackendClient.ActiveSubscription? =
    withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("https://backend.example/api/me/billing/active-subscription")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            // use closes the response even when the early null returns below leave the block.
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val raw = r.body?.string() ?: return@withContext null
                val obj = JSONObject(raw)
                // Missing booleans read as false, and currentPeriodEnd becomes null when it is
                // absent, 0 or negative, so 0 gives null while 1700 stays 1700.
                BackendClient.ActiveSubscription(
                    active = obj.optBoolean("active"),
                    platform = obj.optString("platform").takeIfNonEmpty(),
                    tier = obj.optString("tier").takeIfNonEmpty(),
                    interval = obj.optString("interval").takeIfNonEmpty(),
                    status = obj.optString("status").takeIfNonEmpty(),
                    productId = obj.optString("productId").takeIfNonEmpty(),
                    currentPeriodEnd = obj.optLong("currentPeriodEnd", 0L).takeIf { it > 0 },
                    cancelAtPeriodEnd = obj.optBoolean("cancelAtPeriodEnd"),
                )
            }
        }.getOrNull()
    }
