/*
 * Calls the app's HTTP backend with OkHttp and turns each JSON reply into one of the nested data
 * classes. Each suspend function builds a request against BASE_URL, runs it with a blocking
 * execute on Dispatchers.IO, and reads the reply with org.json. Every network call wraps its work
 * in a try that catches Exception. Most calls report failure as null, false, 0 or an empty list,
 * while the sign-up, sign-in, generation, purchase and key-setting calls return an outcome or pair
 * that carries an error message. Account calls send a Bearer token, and save and queue-override
 * calls go through addAuthHeaders, which always sends the device id and adds the token only when
 * one is given. Shared helpers handle blank strings, string arrays and Save conversion in both
 * directions.
 */
package me.quavovia.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object keeps no mutable state of its own, only two immutable clients and a media type.
 * BASE_URL is a getter rather than a stored value, so the system property is read again for each
 * request, and a change made at runtime takes effect on the next call without rebuilding either
 * client. The short client leaves the write timeout at OkHttp's default and sets no overall call
 * limit. Only generateEpisode uses the long client.
 */
object BackendClient {
    // The system property quavovia.backendUrl points the app at another server, e.g. the local replacement.
    private val BASE_URL: String get() = System.getProperty("quavovia.backendUrl") ?: "https://backend.example"
    /**
     * Every request body built here uses this media type, including the empty POST bodies. Because
     * it declares charset utf-8, toRequestBody encodes the JSON text as UTF-8.
     */
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    // Short timeouts for quick calls.
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Longer read, write and call timeouts for slow requests.
    private val longClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Android's org.json removes a key when put is given a null value, so a null title,
     * description or targetLang is left out of the body rather than sent as JSON null. The result
     * is null on a non-2xx status, on an unparseable body or on any exception. Otherwise each
     * field is set on its own, for example {"translatedTitle":"Hola","sourceLang":"en"} gives
     * translatedTitle "Hola", sourceLang "en" and the other two fields null.
     */
    suspend fun translate(
        title: String?,
        description: String?,
        targetLang: String?,
    ): TranslationResult? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("targetLang", targetLang)
                .put("title", title)
                .put("description", description)
            val request = Request.Builder()
                .url("$BASE_URL/api/translate")
                .addHeader("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON))
                .build()
            // execute blocks the thread, which is acceptable only because the call runs on
            // Dispatchers.IO. use closes the response on every path, including the early
            // return@withContext.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // An empty body turns into "" through orEmpty, and JSONObject("") throws
                // JSONException. The catch below turns that into a null result.
                val o = JSONObject(response.body?.string().orEmpty())
                TranslationResult(
                    translatedTitle = o.optString("translatedTitle").takeIfNonEmpty(),
                    translatedDescription = o.optString("translatedDescription").takeIfNonEmpty(),
                    translationLang = o.optString("translationLang").takeIfNonEmpty(),
                    sourceLang = o.optString("sourceLang").takeIfNonEmpty(),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The url is always sent, and targetLang is added only when it is non-null. A null result
     * means the request failed. A 2xx reply of {} still succeeds, but gives an EnrichResult whose
     * fields are all null, so callers can tell "nothing found" apart from "call failed".
     */
    suspend fun enrich(url: String, targetLang: String? = null): EnrichResult? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("url", url)
            if (targetLang != null) body.put("targetLang", targetLang)
            val request = Request.Builder()
                .url("$BASE_URL/api/enrich")
                .addHeader("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON))
                .build()
            // This call uses the short client, so it gives up after 15 seconds without data from
            // the server.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val o = JSONObject(response.body?.string().orEmpty())
                EnrichResult(
                    title = o.optString("title").takeIfNonEmpty(),
                    description = o.optString("description").takeIfNonEmpty(),
                    image = o.optString("image").takeIfNonEmpty(),
                    author = o.optString("author").takeIfNonEmpty(),
                    site = o.optString("site").takeIfNonEmpty(),
                    translatedTitle = o.optString("translatedTitle").takeIfNonEmpty(),
                    translatedDescription = o.optString("translatedDescription").takeIfNonEmpty(),
                    translationLang = o.optString("translationLang").takeIfNonEmpty(),
                    sourceLang = o.optString("sourceLang").takeIfNonEmpty(),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Both password calls put email and password in the JSON body and hand off to postAuth. They
     * differ only in the path they post to.
     */
    suspend fun signUpWithPassword(email: String, password: String): AuthOutcome {
        val body = JSONObject().put("email", email).put("password", password)
        return postAuth("/api/auth/signup", body)
    }

    suspend fun signInWithPassword(email: String, password: String): AuthOutcome {
        val body = JSONObject().put("email", email).put("password", password)
        return postAuth("/api/auth/signin", body)
    }

    /**
     * Unlike the other calls, this one reads and parses the body before it checks the status, so a
     * server error message can be passed back in AuthError. Every path returns an AuthOutcome:
     * Success needs a 2xx status plus a non-blank token and userId, and every other case becomes
     * Failure.
     */
    private suspend fun postAuth(path: String, body: JSONObject): AuthOutcome = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(BASE_URL + path)
                .addHeader("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that is not JSON, such as an HTML error page or an empty reply, becomes
                // an empty object. The failure message then falls back to the status code.
                val o = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    JSONObject()
                }
                // A 401 with {"error":"Invalid credentials"} gives AuthError(401, "Invalid
                // credentials"). A 500 with no usable body gives AuthError(500, "HTTP 500").
                if (!response.isSuccessful) {
                    return@withContext AuthOutcome.Failure(
                        AuthError(response.code, o.optString("error").takeIfNonEmpty() ?: "HTTP ${response.code}")
                    )
                }
                val token = o.optString("token").takeIfNonEmpty()
                val userId = o.optString("userId").takeIfNonEmpty()
                // A 2xx reply that is missing either token or userId is still a failure, and it
                // keeps the 2xx code, for example AuthError(200, "Malformed response").
                if (token == null || userId == null) {
                    AuthOutcome.Failure(AuthError(response.code, "Malformed response"))
                } else {
                    AuthOutcome.Success(
                        SignInResult(
                            token = token,
                            userId = userId,
                            email = o.optString("email").takeIfNonEmpty(),
                            name = o.optString("name").takeIfNonEmpty(),
                            pictureUrl = o.optString("pictureUrl").takeIfNonEmpty(),
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Status code 0 marks a failure with no HTTP response at all, such as a connect error
            // or a timeout. No real HTTP status uses 0, so callers can tell this case apart from
            // server rejections.
            AuthOutcome.Failure(AuthError(0, e.message ?: "Network error"))
        }
    }

    /**
     * Unlike postAuth, this call reduces every failure to null: a non-2xx status, a bad body, a
     * missing token or userId, or an exception. Only token and userId are required. email, name
     * and pictureUrl are null when they are blank or absent.
     */
    suspend fun googleSignIn(idToken: String): SignInResult? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("idToken", idToken)
            val request = Request.Builder()
                .url("$BASE_URL/api/auth/google")
                .addHeader("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val o = JSONObject(response.body?.string().orEmpty())
                val token = o.optString("token").takeIfNonEmpty() ?: return@withContext null
                val userId = o.optString("userId").takeIfNonEmpty() ?: return@withContext null
                SignInResult(
                    token = token,
                    userId = userId,
                    email = o.optString("email").takeIfNonEmpty(),
                    name = o.optString("name").takeIfNonEmpty(),
                    pictureUrl = o.optString("pictureUrl").takeIfNonEmpty(),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sends an empty JSON POST with the Bearer token. The result is true only for a 2xx status, so
     * false covers both a server refusal and a network failure.
     */
    suspend fun signOut(token: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/auth/signout")
                .addHeader("Authorization", "Bearer $token")
                .post("".toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Issues a DELETE on the account resource with the Bearer token. It has the same
     * true-only-on-2xx rule as signOut.
     */
    suspend fun deleteAccount(token: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/account")
                .addHeader("Authorization", "Bearer $token")
                .delete()
                .build()
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * This is the only call made on the long client, which allows up to 180 seconds for reading
     * and for the whole call. tonality is sent only when it is non-null. On success it returns the
     * job id, which is the value getJobStatus takes.
     */
    suspend fun generateEpisode(token: String, targetLang: String, tonality: String?): GenerateJobOutcome =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("targetLang", targetLang)
                if (tonality != null) body.put("tonality", tonality)
                val request = Request.Builder()
                    .url("$BASE_URL/api/generate")
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Accept", "application/json")
                    .post(body.toString().toRequestBody(JSON))
                    .build()
                longClient.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    val o = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        JSONObject()
                    }
                    val jobId = o.optString("jobId").takeIfNonEmpty()
                    // Enqueued needs both a 2xx status and a non-blank jobId. A 200 reply without
                    // a jobId becomes Failure("HTTP 200"), unless the body carries an error
                    // string.
                    if (response.isSuccessful && jobId != null) {
                        GenerateJobOutcome.Enqueued(jobId)
                    } else {
                        GenerateJobOutcome.Failure(o.optString("error").takeIfNonEmpty() ?: "HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // Timeouts also end up here, including the 180-second call limit. The message
                // falls back to "Network error" when the exception has none.
                GenerateJobOutcome.Failure(e.message ?: "Network error")
            }
        }

    /**
     * The job id goes into the path. The result is null on a non-2xx status, on a bad body or on
     * an exception. A reply without a jobId keeps the id that was asked for.
     */
    suspend fun getJobStatus(token: String, jobId: String): JobStatus? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/generate/$jobId")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val o = JSONObject(response.body?.string().orEmpty())
                // status is read without takeIfNonEmpty, so a missing status becomes "".
                // isTerminal treats "" as not finished.
                JobStatus(
                    jobId = o.optString("jobId").takeIfNonEmpty() ?: jobId,
                    status = o.optString("status"),
                    errorMessage = o.optString("errorMessage").takeIfNonEmpty(),
                    audioUrl = o.optString("audioUrl").takeIfNonEmpty(),
                    durationSeconds = if (o.has("durationSeconds") && !o.isNull("durationSeconds")) {
                        // The has and isNull checks keep an absent or JSON-null duration apart
                        // from a real 0, because optInt alone would give 0 for both. For example,
                        // {"durationSeconds":312} gives 312, while {"durationSeconds":null} gives
                        // null.
                        o.optInt("durationSeconds")
                    } else {
                        null
                    },
                    targetLang = o.optString("targetLang").takeIfNonEmpty(),
                    voiceTonality = o.optString("voiceTonality").takeIfNonEmpty(),
                    weekLabel = o.optString("weekLabel").takeIfNonEmpty(),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * getJSONObject("episode"), plus getString for episodeId and audioUrl, throw when those are
     * missing. The catch turns any such error into a null result, so one malformed field or source
     * drops the whole detail.
     */
    suspend fun getEpisodeDetail(token: String, episodeId: String): EpisodeDetail? =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/api/episodes/$episodeId")
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Accept", "application/json")
                    .get()
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val o = JSONObject(response.body?.string().orEmpty())
                    val e = o.getJSONObject("episode")
                    // This is the same Episode mapping as in listEpisodes. Unlike JobStatus, a
                    // missing durationSeconds or generatedAtMillis becomes 0 here rather than
                    // null.
                    val episode = Episode(
                        episodeId = e.getString("episodeId"),
                        weekLabel = e.optString("weekLabel").takeIfNonEmpty(),
                        audioUrl = e.getString("audioUrl"),
                        durationSeconds = e.optInt("durationSeconds"),
                        targetLang = e.optString("targetLang").takeIfNonEmpty(),
                        voiceTonality = e.optString("voiceTonality").takeIfNonEmpty(),
                        generatedAtMillis = e.optLong("generatedAtMillis"),
                        topics = parseTopics(e.optJSONArray("topics")),
                    )
                    val arr = o.optJSONArray("sources")
                    // A missing sources array gives an empty list. Each source needs id, url and
                    // source. SaveSource.valueOf throws for a name it doesn't know, which makes
                    // the whole call return null. A missing title becomes "" rather than null.
                    val sources = if (arr == null) {
                        emptyList()
                    } else {
                        (0 until arr.length()).map { i ->
                            val s = arr.getJSONObject(i)
                            EpisodeSource(
                                id = s.getString("id"),
                                url = s.getString("url"),
                                source = SaveSource.valueOf(s.getString("source")),
                                title = s.optString("title"),
                                site = s.optString("site").takeIfNonEmpty(),
                                image = s.optString("image").takeIfNonEmpty(),
                                author = s.optString("author").takeIfNonEmpty(),
                            )
                        }
                    }
                    // scriptText is "" when the reply has none.
                    EpisodeDetail(episode, o.optString("scriptText"), sources)
                }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * The episode id goes into the path of a DELETE. The result is true only for a 2xx status, and
     * a 404 here counts as false, unlike deleteSave.
     */
    suspend fun deleteEpisode(token: String, episodeId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/episodes/$episodeId")
                .addHeader("Authorization", "Bearer $token")
                .delete()
                .build()
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Every failure gives an empty list, so an empty result does not show whether the user has no
     * episodes or the call failed. One entry missing episodeId or audioUrl throws, and the whole
     * list becomes empty.
     */
    suspend fun listEpisodes(token: String): List<Episode> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/episodes")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList<Episode>()
                val arr = JSONObject(response.body?.string().orEmpty()).optJSONArray("episodes")
                    ?: return@withContext emptyList<Episode>()
                (0 until arr.length()).map { i ->
                    val e = arr.getJSONObject(i)
                    Episode(
                        episodeId = e.getString("episodeId"),
                        weekLabel = e.optString("weekLabel").takeIfNonEmpty(),
                        audioUrl = e.getString("audioUrl"),
                        durationSeconds = e.optInt("durationSeconds"),
                        targetLang = e.optString("targetLang").takeIfNonEmpty(),
                        voiceTonality = e.optString("voiceTonality").takeIfNonEmpty(),
                        generatedAtMillis = e.optLong("generatedAtMillis"),
                        topics = parseTopics(e.optJSONArray("topics")),
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Posts an empty body for the device, sending both the token and the device id headers. It
     * returns the server's "adopted" count, and 0 when that key is missing. Every failure also
     * gives 0, so 0 can mean either case.
     */
    suspend fun adoptDeviceSaves(token: String, deviceId: String): Int = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/saves/$deviceId/adopt")
                .addAuthHeaders(token, deviceId)
                .post("".toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext 0
                JSONObject(response.body?.string().orEmpty()).optInt("adopted", 0)
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * null means failure, which keeps it apart from success with no saves: a 2xx without a "saves"
     * array gives an empty list. One save that saveFromJson cannot parse makes the whole call
     * return null. token may be null, in which case only the device id is sent.
     */
    suspend fun listSaves(token: String?, deviceId: String): List<Save>? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/saves/$deviceId")
                .addAuthHeaders(token, deviceId)
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val arr = JSONObject(response.body?.string().orEmpty()).optJSONArray("saves")
                    ?: return@withContext emptyList<Save>()
                (0 until arr.length()).map { i -> saveFromJson(arr.getJSONObject(i)) }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Posts the full JSON from saveToJson to the device's saves collection. The result is true
     * only for a 2xx status.
     */
    suspend fun upsertSave(token: String?, deviceId: String, save: Save): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/api/saves/$deviceId")
                    .addAuthHeaders(token, deviceId)
                    .post(saveToJson(save).toString().toRequestBody(JSON))
                    .build()
                client.newCall(request).execute().use { response -> response.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    suspend fun deleteSave(token: String?, deviceId: String, saveId: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/api/saves/$deviceId/$saveId")
                    .addAuthHeaders(token, deviceId)
                    .delete()
                    .build()
                // A 404 counts as success, so deleting a save the server no longer has still
                // reports true, and a repeated delete gives the same answer.
                client.newCall(request).execute().use { response ->
                    response.isSuccessful || response.code == 404
                }
            } catch (e: Exception) {
                false
            }
        }

    /**
     * A missing or zero currentPeriodEnd becomes null. active and cancelAtPeriodEnd become false
     * when they are absent. The text fields become null when they are blank.
     */
    suspend fun getActiveSubscription(token: String): ActiveSubscription? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/account/subscription")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val o = JSONObject(response.body?.string().orEmpty())
                ActiveSubscription(
                    active = o.optBoolean("active"),
                    platform = o.optString("platform").takeIfNonEmpty(),
                    tier = o.optString("tier").takeIfNonEmpty(),
                    interval = o.optString("interval").takeIfNonEmpty(),
                    status = o.optString("status").takeIfNonEmpty(),
                    productId = o.optString("productId").takeIfNonEmpty(),
                    currentPeriodEnd = o.optLong("currentPeriodEnd", 0L).takeIf { it > 0L },
                    cancelAtPeriodEnd = o.optBoolean("cancelAtPeriodEnd"),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the "url" string from a 2xx reply. The result is null on failure or when url is
     * blank or missing.
     */
    suspend fun openStripePortal(token: String): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/account/subscription/portal")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .post("".toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                JSONObject(response.body?.string().orEmpty()).optString("url").takeIfNonEmpty()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * platform goes into the path, and interval defaults to "month". The first value of the pair
     * reports success. The body of a successful reply is never read. On an exception the second
     * value is e.message, which may itself be null.
     */
    suspend fun verifyIapPurchase(
        token: String,
        platform: String,
        productId: String,
        purchaseToken: String,
        interval: String = "month",
    ): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("productId", productId)
                .put("purchaseToken", purchaseToken)
                .put("interval", interval)
            val request = Request.Builder()
                .url("$BASE_URL/api/iap/$platform/verify")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Pair(true, null)
                } else {
                    val text = response.body?.string().orEmpty()
                    // The error body is parsed only on failure. A body that is not JSON, or one
                    // without an error key, falls back to the status code, for example "HTTP 403".
                    val error = try {
                        JSONObject(text).optString("error").takeIfNonEmpty()
                    } catch (e: Exception) {
                        null
                    }
                    Pair(false, error ?: "HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            Pair(false, e.message)
        }
    }

    /**
     * The reply carries only a connected flag and lastFour, and lastFour becomes null when it is
     * blank or absent.
     */
    suspend fun getOpenAiKeyStatus(token: String): OpenAiKeyStatus? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/account/openai-key")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val o = JSONObject(response.body?.string().orEmpty())
                OpenAiKeyStatus(o.optBoolean("connected"), o.optString("lastFour").takeIfNonEmpty())
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sends the key in the JSON body. Success and error are reported in the same pair shape as
     * verifyIapPurchase, and the error body is parsed only on failure.
     */
    suspend fun setOpenAiKey(token: String, key: String): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("key", key)
                val request = Request.Builder()
                    .url("$BASE_URL/api/account/openai-key")
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Accept", "application/json")
                    .post(body.toString().toRequestBody(JSON))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Pair(true, null)
                    } else {
                        val text = response.body?.string().orEmpty()
                        val error = try {
                            JSONObject(text).optString("error").takeIfNonEmpty()
                        } catch (e: Exception) {
                            null
                        }
                        Pair(false, error ?: "HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Pair(false, e.message)
            }
        }

    /**
     * Issues a DELETE on the key resource. The result is true only for a 2xx status.
     */
    suspend fun deleteOpenAiKey(token: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/account/openai-key")
                .addHeader("Authorization", "Bearer $token")
                .delete()
                .build()
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * action and saveId go in the body, and addAuthHeaders supplies the device id along with the
     * token, if there is one. The result is true only for a 2xx status.
     */
    suspend fun setSaveOverride(
        token: String?,
        deviceId: String,
        saveId: String,
        action: String,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("action", action).put("saveId", saveId)
            val request = Request.Builder()
                .url("$BASE_URL/api/queue/override")
                .addAuthHeaders(token, deviceId)
                .post(body.toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * selectedIds reuses parseTopics, so blank entries are dropped, and toSet merges duplicates.
     * The counts become 0 when they are missing.
     */
    suspend fun getQueuePreview(token: String): QueuePreview? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/queue/preview")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val o = JSONObject(response.body?.string().orEmpty())
                QueuePreview(
                    selectedIds = parseTopics(o.optJSONArray("selectedIds")).toSet(),
                    totalEligible = o.optInt("totalEligible"),
                    targetMinutes = o.optInt("targetMinutes"),
                    maxPosts = o.optInt("maxPosts"),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The fallbacks are: enrich true, tier and effectiveTier "free", counts 0, voice and tonality
     * "", and prefLang null when blank. trialEndsAtMillis becomes null unless it is above 0.
     */
    suspend fun getUserPrefs(token: String): UserPrefs? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/me/prefs")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val o = JSONObject(response.body?.string().orEmpty())
                UserPrefs(
                    prefLang = o.optString("prefLang").takeIfNonEmpty(),
                    targetMinutes = o.optInt("targetMinutes"),
                    maxPosts = o.optInt("maxPosts"),
                    voice = o.optString("voice"),
                    tonality = o.optString("tonality"),
                    enrich = o.optBoolean("enrich", true),
                    tier = o.optString("tier", "free"),
                    effectiveTier = o.optString("effectiveTier", "free"),
                    trialEndsAtMillis = o.optLong("trialEndsAtMillis", 0L).takeIf { it > 0L },
                    episodesUsedThisMonth = o.optInt("episodesUsedThisMonth"),
                    monthlyEpisodeCap = o.optInt("monthlyEpisodeCap"),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Partial update; null fields are left out of the request. */
    suspend fun setUserPrefs(
        token: String,
        prefLang: String? = null,
        targetMinutes: Int? = null,
        maxPosts: Int? = null,
        voice: String? = null,
        tonality: String? = null,
        enrichOnSync: Boolean? = null,
    ): UserPrefs? = withContext(Dispatchers.IO) {
        try {
            // The body is built one key at a time. setUserPrefs(token, maxPosts = 5) sends
            // {"maxPosts":5}, and a call with every field null sends {}. enrichOnSync is sent
            // under "enrich", the same key that getUserPrefs reads.
            val body = JSONObject()
            if (prefLang != null) body.put("prefLang", prefLang)
            if (targetMinutes != null) body.put("targetMinutes", targetMinutes)
            if (maxPosts != null) body.put("maxPosts", maxPosts)
            if (voice != null) body.put("voice", voice)
            if (tonality != null) body.put("tonality", tonality)
            if (enrichOnSync != null) body.put("enrich", enrichOnSync)
            val request = Request.Builder()
                .url("$BASE_URL/api/me/prefs")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // The reply is mapped exactly as in getUserPrefs, so on success the caller gets
                // the server's full preferences after the update, not just the fields that were
                // sent.
                val o = JSONObject(response.body?.string().orEmpty())
                UserPrefs(
                    prefLang = o.optString("prefLang").takeIfNonEmpty(),
                    targetMinutes = o.optInt("targetMinutes"),
                    maxPosts = o.optInt("maxPosts"),
                    voice = o.optString("voice"),
                    tonality = o.optString("tonality"),
                    enrich = o.optBoolean("enrich", true),
                    tier = o.optString("tier", "free"),
                    effectiveTier = o.optString("effectiveTier", "free"),
                    trialEndsAtMillis = o.optLong("trialEndsAtMillis", 0L).takeIf { it > 0L },
                    episodesUsedThisMonth = o.optInt("episodesUsedThisMonth"),
                    monthlyEpisodeCap = o.optInt("monthlyEpisodeCap"),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The Authorization header is added only when a token is given, so calls without a signed-in
     * user still work by device id. X-Device-Id and Accept are always added. The function returns
     * the same builder, so it can sit inside a builder chain.
     */
    internal fun Request.Builder.addAuthHeaders(token: String?, deviceId: String): Request.Builder {
        if (token != null) {
            addHeader("Authorization", "Bearer $token")
        }
        addHeader("X-Device-Id", deviceId)
        addHeader("Accept", "application/json")
        return this
    }

    /**
     * id, url, source and savedAtMillis are required. getString and getLong throw JSONException
     * when those keys are missing, and valueOf throws for an unknown source, so callers must
     * catch. The optional text fields become null when they are blank or absent, and
     * enrichedAtMillis becomes null unless it is above 0.
     */
    internal fun saveFromJson(o: JSONObject): Save {
        val id = o.getString("id")
        val url = o.getString("url")
        val source = SaveSource.valueOf(o.getString("source"))
        val savedAtMillis = o.getLong("savedAtMillis")
        val urlDomain = o.optString("urlDomain").ifEmpty { "" }
        // The arguments are positional, so their order must follow the parameter order of Save's
        // constructor.
        return Save(
            id,
            url,
            source,
            savedAtMillis,
            o.optString("authorHandle").takeIfNonEmpty(),
            o.optString("topicSlug").takeIfNonEmpty(),
            urlDomain,
            o.optString("enrichedTitle").takeIfNonEmpty(),
            o.optString("enrichedDescription").takeIfNonEmpty(),
            o.optString("enrichedImage").takeIfNonEmpty(),
            o.optString("enrichedAuthor").takeIfNonEmpty(),
            o.optString("enrichedSite").takeIfNonEmpty(),
            o.optLong("enrichedAtMillis", 0L).takeIf { it > 0L },
            o.optString("translatedTitle").takeIfNonEmpty(),
            o.optString("translatedDescription").takeIfNonEmpty(),
            o.optString("translationLang").takeIfNonEmpty(),
            o.optString("sourceLang").takeIfNonEmpty(),
            o.optString("episodeId").takeIfNonEmpty(),
            o.optString("manualOverride").takeIfNonEmpty(),
            false,
        )
    }

    /**
     * The five base keys are always written. Each optional field is added only when it is
     * non-null, so the server sees the key as absent rather than as JSON null. For example, a Save
     * with only enrichedTitle set produces those five keys plus enrichedTitle. source.name is the
     * same form that SaveSource.valueOf reads back.
     */
    internal fun saveToJson(s: Save): JSONObject {
        val o = JSONObject()
            .put("id", s.id)
            .put("url", s.url)
            .put("source", s.source.name)
            .put("savedAtMillis", s.savedAtMillis)
            .put("urlDomain", s.urlDomain)
        s.authorHandle?.let { o.put("authorHandle", it) }
        s.topicSlug?.let { o.put("topicSlug", it) }
        s.enrichedTitle?.let { o.put("enrichedTitle", it) }
        s.enrichedDescription?.let { o.put("enrichedDescription", it) }
        s.enrichedImage?.let { o.put("enrichedImage", it) }
        s.enrichedAuthor?.let { o.put("enrichedAuthor", it) }
        s.enrichedSite?.let { o.put("enrichedSite", it) }
        s.enrichedAtMillis?.let { o.put("enrichedAtMillis", it) }
        s.translatedTitle?.let { o.put("translatedTitle", it) }
        s.translatedDescription?.let { o.put("translatedDescription", it) }
        s.translationLang?.let { o.put("translationLang", it) }
        s.sourceLang?.let { o.put("sourceLang", it) }
        return o
    }

    // org.json yields "" or the literal "null" for missing values.
    internal fun String?.takeIfNonEmpty(): String? =
        if (this == null || isBlank() || this == "null") null else this

    /**
     * A null array gives an empty list, and blank entries are skipped. For example,
     * ["ai","","rust"] gives ["ai","rust"].
     */
    internal fun parseTopics(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { !it.isBlank() } }
    }

    data class TranslationResult(
        val translatedTitle: String?,
        val translatedDescription: String?,
        val translationLang: String?,
        val sourceLang: String?,
    )

    data class EnrichResult(
        val title: String? = null,
        val description: String? = null,
        val image: String? = null,
        val author: String? = null,
        val site: String? = null,
        val translatedTitle: String? = null,
        val translatedDescription: String? = null,
        val translationLang: String? = null,
        val sourceLang: String? = null,
    )

    data class SignInResult(
        val token: String,
        val userId: String,
        val email: String?,
        val name: String?,
        val pictureUrl: String?,
    )

    /**
     * Success carries the signed-in result, and Failure carries the status code and message from
     * postAuth.
     */
    sealed interface AuthOutcome {
        data class Success(val result: SignInResult) : AuthOutcome
        data class Failure(val error: AuthError) : AuthOutcome
    }

    /**
     * statusCode is the HTTP status, or 0 when no response was received.
     */
    data class AuthError(val statusCode: Int, val message: String)

    data class ActiveSubscription(
        val active: Boolean,
        val platform: String?,
        val tier: String?,
        val interval: String?,
        val status: String?,
        val productId: String?,
        val currentPeriodEnd: Long?,
        val cancelAtPeriodEnd: Boolean,
    )

    /**
     * getOpenAiKeyStatus fills this from the reply, and only lastFour is read back.
     */
    data class OpenAiKeyStatus(val connected: Boolean, val lastFour: String?)

    data class QueuePreview(
        val selectedIds: Set<String>,
        val totalEligible: Int,
        val targetMinutes: Int,
        val maxPosts: Int,
    )

    /**
     * The constructor defaults match the fallbacks that getUserPrefs and setUserPrefs use for
     * missing keys.
     */
    data class UserPrefs(
        val prefLang: String?,
        val targetMinutes: Int,
        val maxPosts: Int,
        val voice: String,
        val tonality: String,
        val enrich: Boolean = true,
        val tier: String = "free",
        val effectiveTier: String = "free",
        val trialEndsAtMillis: Long? = null,
        val episodesUsedThisMonth: Int = 0,
        val monthlyEpisodeCap: Int = 0,
    )

    /**
     * Both getEpisodeDetail and listEpisodes build this type. episodeId and audioUrl are required,
     * and durationSeconds and generatedAtMillis are 0 when they are missing.
     */
    data class Episode(
        val episodeId: String,
        val weekLabel: String?,
        val audioUrl: String,
        val durationSeconds: Int,
        val targetLang: String?,
        val voiceTonality: String?,
        val generatedAtMillis: Long,
        val topics: List<String> = emptyList(),
    )

    sealed interface EpisodeOutcome {
        data class Success(val episode: Episode) : EpisodeOutcome
        data class Failure(val message: String) : EpisodeOutcome
    }

    /**
     * Enqueued holds the id to pass to getJobStatus. Failure holds the server error, an "HTTP
     * <code>" fallback or an exception message.
     */
    sealed interface GenerateJobOutcome {
        data class Enqueued(val jobId: String) : GenerateJobOutcome
        data class Failure(val message: String) : GenerateJobOutcome
    }

    /** A generation job's state; terminal once `status` is "ready" or "failed". */
    data class JobStatus(
        val jobId: String,
        val status: String,
        val errorMessage: String? = null,
        val audioUrl: String? = null,
        val durationSeconds: Int? = null,
        val targetLang: String? = null,
        val voiceTonality: String? = null,
        val weekLabel: String? = null,
    ) {
        /**
         * Any other value counts as still running, including the "" that getJobStatus gives when
         * status is missing.
         */
        val isTerminal: Boolean get() = status == "ready" || status == "failed"
    }

    data class EpisodeDetail(
        val episode: Episode,
        val scriptText: String,
        val sources: List<EpisodeSource>,
    )

    /**
     * title is never null: getEpisodeDetail stores "" when the source has no title.
     */
    data class EpisodeSource(
        val id: String,
        val url: String,
        val source: SaveSource,
        val title: String,
        val site: String?,
        val image: String?,
        val author: String?,
    )
}
