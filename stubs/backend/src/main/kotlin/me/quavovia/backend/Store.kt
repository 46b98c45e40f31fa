// STAND-IN: this replaces the Quavovia app's backend server for local use. It is NOT the real
// server: everything lives in memory, nothing is paid, translated or spoken for real.
// This file: the in-memory state (users, tokens, saves, jobs, episodes) and what the endpoints do.
// Every public function is @Synchronized on Store, which is plenty for local use.
package me.quavovia.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.IsoFields
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class User(
    val id: String,
    val email: String,
    val name: String?,
    val pictureUrl: String?,
    val salt: String?,
    val pwHash: String?,
    val createdAt: Long,
) {
    var prefLang: String? = null
    var targetMinutes = 15
    var maxPosts = 8
    var voice = "echo"
    var tonality = "trust"
    var enrich = true
    var tier = "free"
    val trialEndsAt = createdAt + 14L * 24 * 3600 * 1000
    var openAiKey: String? = null
    /** generatedAtMillis of every episode made for this user (kept even when an episode is deleted). */
    val generations = mutableListOf<Long>()
}

class Episode(
    val id: String, val userId: String, val weekLabel: String, val audioToken: String, val audioUrl: String,
    val durationSeconds: Int, val targetLang: String, val voiceTonality: String, val generatedAt: Long,
    val topics: List<String>, val scriptText: String, val sources: List<JSONObject>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("episodeId", id).put("weekLabel", weekLabel).put("audioUrl", audioUrl)
        .put("durationSeconds", durationSeconds).put("targetLang", targetLang)
        .put("voiceTonality", voiceTonality).put("generatedAtMillis", generatedAt)
        .put("topics", JSONArray(topics))
}

class Job(
    val id: String, val userId: String, val createdAt: Long, val saveIds: List<String>,
    val targetLang: String, val tonality: String, val base: String,
) {
    var done: String? = null // null while queued/running, then "ready" or "failed"
    var error: String? = null
    var episode: Episode? = null
}

object Store {
    val googleClientId: String = System.getProperty("quavovia.googleClientId")?.takeIf { it.isNotBlank() }
        ?: "quavovia-web.apps.googleusercontent.com"

    private const val QUEUED_MS = 1_000L
    private const val READY_MS = 3_000L
    private val SAVE_STRINGS = listOf(
        "urlDomain", "authorHandle", "topicSlug", "enrichedTitle", "enrichedDescription", "enrichedImage",
        "enrichedAuthor", "enrichedSite", "translatedTitle", "translatedDescription", "translationLang", "sourceLang",
    )
    private val SERVER_FIELDS = listOf("episodeId", "manualOverride")
    private val SOURCES = setOf("LinkedIn", "X", "Web") // the app's SaveSource enum names
    private val KEY_PATTERN = Regex("^sk-[A-Za-z0-9_-]{20,}$")

    private val users = HashMap<String, User>()
    private val byEmail = HashMap<String, String>()
    private val tokens = HashMap<String, String>() // bearer token -> user id
    private val saves = HashMap<String, LinkedHashMap<String, JSONObject>>() // "u:<id>" / "d:<device>" -> id -> save
    private val episodes = LinkedHashMap<String, Episode>()
    private val jobs = HashMap<String, Job>()
    private val audio = HashMap<String, String>() // audio token -> episode id
    private val rnd = SecureRandom()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "job-timer").apply { isDaemon = true } }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun hash(salt: String, pw: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + pw).toByteArray()).joinToString("") { "%02x".format(it) }
    private fun bucket(owner: String) = saves.getOrPut(owner) { LinkedHashMap() }

    /** Saves belong to the signed-in user when the bearer token is valid, else to the device. */
    fun owner(user: User?, deviceId: String) = if (user != null) "u:${user.id}" else "d:$deviceId"

    // ---------------------------------------------------------------- auth

    private fun newUser(email: String, name: String?, picture: String?, pw: String?): User {
        val salt = if (pw == null) null else randomHex(16)
        val pwHash = if (pw == null || salt == null) null else hash(salt, pw)
        val u = User(UUID.randomUUID().toString(), email, name, picture, salt, pwHash, System.currentTimeMillis())
        users[u.id] = u
        byEmail[email] = u.id
        return u
    }

    private fun authReply(u: User): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return Reply.json(JSONObject().put("token", token).put("userId", u.id).put("email", u.email)
            .put("name", u.name).put("pictureUrl", u.pictureUrl))
    }

    private fun credentials(b: JSONObject): Pair<String, String> {
        val email = b.s("email")?.trim()?.lowercase()
        val pw = b.s("password")
        if (email == null || pw == null) throw HttpError(400, "E-Mail und Passwort erforderlich")
        return email to pw
    }

    @Synchronized fun signup(b: JSONObject): Reply {
        val (email, pw) = credentials(b)
        if (email in byEmail) throw HttpError(409, "E-Mail bereits registriert")
        return authReply(newUser(email, email.substringBefore('@'), null, pw))
    }

    @Synchronized fun signin(b: JSONObject): Reply {
        val (email, pw) = credentials(b)
        val u = byEmail[email]?.let { users[it] } ?: throw HttpError(404, "Kein Konto mit dieser E-Mail")
        if (u.pwHash == null) throw HttpError(401, "Dieses Konto nutzt die Google-Anmeldung")
        val ok = MessageDigest.isEqual(hash(u.salt!!, pw).toByteArray(), u.pwHash.toByteArray())
        if (!ok) throw HttpError(401, "Falsches Passwort")
        return authReply(u)
    }

    /** Accepts the app's unsigned stand-in ID token: header.payload. (alg none). */
    @Synchronized fun google(b: JSONObject): Reply {
        val parts = (b.s("idToken") ?: throw HttpError(401, "Google-ID-Token fehlt")).trim().split('.')
        val claims = try {
            if (parts.size < 2) throw IllegalArgumentException()
            JSONObject(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8)) // header must decode too
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            throw HttpError(401, "Google-ID-Token nicht lesbar")
        }
        val audOk = when (val aud = claims.opt("aud")) {
            is String -> aud == googleClientId
            is JSONArray -> (0 until aud.length()).any { aud.optString(it) == googleClientId }
            else -> false
        }
        if (!audOk) throw HttpError(401, "Google-ID-Token für eine andere Client-ID")
        val email = claims.s("email")?.trim()?.lowercase() ?: throw HttpError(401, "Google-ID-Token ohne E-Mail")
        val exp = claims.optLong("exp", 0L)
        if (exp * 1000 < System.currentTimeMillis()) throw HttpError(401, "Google-ID-Token abgelaufen")
        val u = byEmail[email]?.let { users[it] }
            ?: newUser(email, claims.s("name") ?: email.substringBefore('@'), claims.s("picture"), null)
        return authReply(u)
    }

    @Synchronized fun userFor(token: String): User? = tokens[token]?.let { users[it] }

    @Synchronized fun signout(token: String): Reply {
        tokens.remove(token)
        return Reply.ok()
    }

    @Synchronized fun deleteAccount(u: User): Reply {
        users.remove(u.id)
        byEmail.remove(u.email)
        tokens.values.removeIf { it == u.id }
        saves.remove("u:${u.id}")
        episodes.values.filter { it.userId == u.id }.forEach { episodes.remove(it.id); audio.remove(it.audioToken) }
        jobs.values.removeIf { it.userId == u.id }
        return Reply.ok()
    }

    // ---------------------------------------------------------------- saves

    private fun cleanSave(b: JSONObject): JSONObject {
        val id = b.s("id") ?: throw HttpError(400, "id fehlt")
        val url = b.s("url") ?: throw HttpError(400, "url fehlt")
        val source = b.s("source")?.takeIf { it in SOURCES } ?: throw HttpError(400, "source muss LinkedIn, X oder Web sein")
        val savedAt = b.optLong("savedAtMillis", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
            ?: throw HttpError(400, "savedAtMillis fehlt")
        val o = JSONObject().put("id", id).put("url", url).put("source", source).put("savedAtMillis", savedAt)
        for (k in SAVE_STRINGS) (b.opt(k) as? String)?.let { o.put(k, it) }
        b.optLong("enrichedAtMillis", 0L).takeIf { it > 0 }?.let { o.put("enrichedAtMillis", it) }
        return o
    }

    @Synchronized fun listSaves(owner: String): Reply {
        val list = saves[owner]?.values.orEmpty().sortedByDescending { it.getLong("savedAtMillis") }
        return Reply.json(JSONObject().put("saves", JSONArray(list)))
    }

    @Synchronized fun upsertSave(owner: String, b: JSONObject): Reply {
        val save = cleanSave(b)
        val bucket = bucket(owner)
        val old = bucket[save.getString("id")]
        if (old != null) for (k in SERVER_FIELDS) old.opt(k)?.let { save.put(k, it) }
        bucket[save.getString("id")] = save
        return Reply.ok()
    }

    @Synchronized fun deleteSave(owner: String, saveId: String): Reply =
        if (saves[owner]?.remove(saveId) != null) Reply.ok() else Reply.error(404, "Save nicht gefunden")

    @Synchronized fun adopt(deviceId: String, u: User): Reply {
        val device = saves.remove("d:$deviceId") ?: return Reply.json(JSONObject().put("adopted", 0))
        val mine = bucket("u:${u.id}")
        for ((id, save) in device) {
            val old = mine[id]
            if (old != null) for (k in SERVER_FIELDS) if (!save.has(k)) old.opt(k)?.let { save.put(k, it) }
            mine[id] = save
        }
        return Reply.json(JSONObject().put("adopted", device.size))
    }

    @Synchronized fun override(owner: String, b: JSONObject): Reply {
        val action = b.s("action")
        if (action !in setOf("include", "exclude", "clear")) throw HttpError(400, "Unbekannte Aktion: $action")
        val saveId = b.s("saveId") ?: throw HttpError(400, "saveId fehlt")
        val save = saves[owner]?.get(saveId) ?: throw HttpError(404, "Save nicht gefunden")
        if (action == "clear") save.remove("manualOverride") else save.put("manualOverride", action)
        return Reply.ok()
    }

    // ---------------------------------------------------------------- prefs, plan, queue

    private fun effectiveTier(u: User, now: Long) = if (u.tier == "free" && now < u.trialEndsAt) "plus" else u.tier
    private fun cap(tier: String) = when (tier) { "plus" -> 4; "pro", "pro_connect" -> 8; else -> 0 }
    private fun monthStart(now: Long): Long = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
        .withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    private fun prefsJson(u: User): JSONObject {
        val now = System.currentTimeMillis()
        val eff = effectiveTier(u, now)
        return JSONObject().put("prefLang", u.prefLang).put("targetMinutes", u.targetMinutes)
            .put("maxPosts", u.maxPosts).put("voice", u.voice).put("tonality", u.tonality).put("enrich", u.enrich)
            .put("tier", u.tier).put("effectiveTier", eff).put("trialEndsAtMillis", u.trialEndsAt)
            .put("episodesUsedThisMonth", u.generations.count { it >= monthStart(now) })
            .put("monthlyEpisodeCap", cap(eff))
    }

    @Synchronized fun prefs(u: User): Reply = Reply.json(prefsJson(u))

    /** Partial update: all present keys are checked first, then applied together. */
    @Synchronized fun updatePrefs(u: User, b: JSONObject): Reply {
        val changes = mutableListOf<() -> Unit>()
        fun int(key: String, range: IntRange, set: (Int) -> Unit) {
            if (!b.has(key)) return
            val v = (b.opt(key) as? Number)?.toInt()?.takeIf { it in range }
                ?: throw HttpError(400, "$key muss eine Zahl von ${range.first} bis ${range.last} sein")
            changes += { set(v) }
        }
        fun str(key: String, set: (String) -> Unit) {
            if (!b.has(key)) return
            val v = b.s(key)?.trim() ?: throw HttpError(400, "$key muss ein Text sein")
            changes += { set(v) }
        }
        if (b.has("prefLang")) {
            val v = b.opt("prefLang")
            if (v != JSONObject.NULL && v !is String) throw HttpError(400, "prefLang muss ein Text sein")
            changes += { u.prefLang = (v as? String)?.trim()?.takeIf { it.isNotEmpty() } }
        }
        int("targetMinutes", 1..240) { u.targetMinutes = it }
        int("maxPosts", 1..100) { u.maxPosts = it }
        str("voice") { u.voice = it }
        str("tonality") { u.tonality = it }
        if (b.has("enrich")) {
            val v = b.opt("enrich") as? Boolean ?: throw HttpError(400, "enrich muss true oder false sein")
            changes += { u.enrich = v }
        }
        changes.forEach { it() }
        return Reply.json(prefsJson(u))
    }

    /** Eligible saves (no episode yet, not excluded) and the chosen ones, includes first, then newest. */
    private fun selection(u: User, reserved: Set<String> = emptySet()): Pair<List<JSONObject>, Int> {
        val candidates = saves["u:${u.id}"]?.values.orEmpty()
            .filter { !it.has("episodeId") && it.optString("manualOverride") != "exclude" }
        val limit = minOf(u.maxPosts, u.targetMinutes).coerceAtLeast(0)
        val chosen = candidates.filter { it.getString("id") !in reserved }
            .sortedWith(compareByDescending<JSONObject> { it.optString("manualOverride") == "include" }
                .thenByDescending { it.getLong("savedAtMillis") })
            .take(limit)
        return chosen to candidates.size
    }

    @Synchronized fun queuePreview(u: User): Reply {
        val (chosen, total) = selection(u)
        return Reply.json(JSONObject().put("selectedIds", JSONArray(chosen.map { it.getString("id") }))
            .put("totalEligible", total).put("targetMinutes", u.targetMinutes).put("maxPosts", u.maxPosts))
    }

    // ---------------------------------------------------------------- generation jobs and episodes

    @Synchronized fun generate(u: User, b: JSONObject, base: String): Reply {
        val targetLang = b.s("targetLang")?.trim() ?: throw HttpError(400, "targetLang fehlt")
        val tonality = b.s("tonality")?.trim() ?: u.tonality
        val now = System.currentTimeMillis()
        val month = monthStart(now)
        val running = jobs.values.filter { it.userId == u.id && it.done == null }
        val used = u.generations.count { it >= month } + running.count { it.createdAt >= month }
        val cap = cap(effectiveTier(u, now))
        if (used >= cap) throw HttpError(402, "Monatslimit erreicht ($used/$cap Folgen)")
        // Saves already picked by a running job are not picked twice.
        val (chosen, _) = selection(u, running.flatMap { it.saveIds }.toSet())
        if (chosen.isEmpty()) throw HttpError(400, "Keine Saves für die nächste Folge")
        val job = Job(UUID.randomUUID().toString(), u.id, now, chosen.map { it.getString("id") }, targetLang, tonality, base)
        jobs[job.id] = job
        timer.schedule({ finish(job.id) }, READY_MS, TimeUnit.MILLISECONDS)
        return Reply.json(JSONObject().put("jobId", job.id))
    }

    @Synchronized private fun finish(jobId: String) {
        jobs[jobId]?.takeIf { it.done == null }?.let { finishLocked(it) }
    }

    @Synchronized fun jobStatus(u: User, jobId: String): Reply {
        val job = jobs[jobId]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "Job nicht gefunden")
        val age = System.currentTimeMillis() - job.createdAt
        if (job.done == null && age >= READY_MS) finishLocked(job)
        val status = job.done ?: if (age < QUEUED_MS) "queued" else "running"
        val o = JSONObject().put("jobId", job.id).put("status", status).put("errorMessage", job.error)
            .put("targetLang", job.targetLang).put("voiceTonality", job.tonality)
        job.episode?.let { o.put("audioUrl", it.audioUrl).put("durationSeconds", it.durationSeconds).put("weekLabel", it.weekLabel) }
        return Reply.json(o)
    }

    private fun weekLabel(now: Long): String {
        val d = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
        return "KW ${d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)} · ${d.get(IsoFields.WEEK_BASED_YEAR)}"
    }

    private fun primary(lang: String?) = lang?.trim()?.lowercase()?.substringBefore('-')?.substringBefore('_')

    /** Title and description in the target language where the save has them, else the originals. */
    private fun texts(s: JSONObject, lang: String): Pair<String, String?> {
        val translated = s.s("translationLang") != null && primary(s.s("translationLang")) == primary(lang)
        val title = (if (translated) s.s("translatedTitle") else null) ?: s.s("enrichedTitle") ?: s.getString("url")
        val desc = (if (translated) s.s("translatedDescription") else null) ?: s.s("enrichedDescription")
        return title to desc
    }

    private fun finishLocked(job: Job) {
        val bucket = saves["u:${job.userId}"]
        val picked = job.saveIds.mapNotNull { bucket?.get(it) }.filter { !it.has("episodeId") }
        if (picked.isEmpty()) {
            job.done = "failed"
            job.error = "Die ausgewählten Saves sind nicht mehr vorhanden"
            return
        }
        val now = System.currentTimeMillis()
        val week = weekLabel(now)
        val german = primary(job.targetLang) == "de"
        val items = picked.map { it to texts(it, job.targetLang) }
        val n = items.size
        val paragraphs = mutableListOf(
            if (german) "Willkommen zu deiner Quavovia-Folge für $week. Heute geht es um " +
                (if (n == 1) "einen gespeicherten Beitrag." else "$n gespeicherte Beiträge.")
            else "Welcome to your Quavovia episode for $week. Today we look at $n saved post${if (n == 1) "" else "s"}.",
        )
        items.forEachIndexed { i, (_, t) -> paragraphs += "${i + 1}. ${t.first}" + (t.second?.let { " — $it" } ?: "") }
        paragraphs += if (german) "Das war deine Folge für $week. Bis zum nächsten Mal!"
        else "That was your episode for $week. See you next time!"
        val script = paragraphs.joinToString("\n\n")
        val words = script.split(Regex("\\s+")).count { it.isNotBlank() }
        val sources = items.map { (s, t) ->
            JSONObject().put("id", s.getString("id")).put("url", s.getString("url")).put("source", s.getString("source"))
                .put("title", t.first).put("site", s.s("enrichedSite") ?: s.s("urlDomain"))
                .put("image", s.s("enrichedImage")).put("author", s.s("enrichedAuthor") ?: s.s("authorHandle"))
        }
        val token = randomHex(16)
        val ep = Episode(
            id = UUID.randomUUID().toString(), userId = job.userId, weekLabel = week, audioToken = token,
            audioUrl = "${job.base}/audio/$token.mp3", durationSeconds = maxOf(30, words * 60 / 150),
            targetLang = job.targetLang, voiceTonality = job.tonality, generatedAt = now,
            topics = picked.mapNotNull { it.s("topicSlug") }.distinct(), scriptText = script, sources = sources,
        )
        episodes[ep.id] = ep
        audio[token] = ep.id
        picked.forEach { it.put("episodeId", ep.id) }
        users[job.userId]?.generations?.add(now)
        job.episode = ep
        job.done = "ready"
    }

    private fun ownEpisode(u: User, id: String) =
        episodes[id]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "Folge nicht gefunden")

    @Synchronized fun listEpisodes(u: User): Reply = Reply.json(JSONObject().put("episodes",
        JSONArray(episodes.values.filter { it.userId == u.id }.sortedByDescending { it.generatedAt }.map { it.toJson() })))

    @Synchronized fun episodeDetail(u: User, id: String): Reply {
        val ep = ownEpisode(u, id)
        return Reply.json(JSONObject().put("episode", ep.toJson()).put("scriptText", ep.scriptText)
            .put("sources", JSONArray(ep.sources)))
    }

    @Synchronized fun deleteEpisode(u: User, id: String): Reply {
        val ep = ownEpisode(u, id)
        episodes.remove(ep.id)
        audio.remove(ep.audioToken)
        saves["u:${u.id}"]?.values?.filter { it.optString("episodeId") == ep.id }?.forEach { it.remove("episodeId") }
        return Reply.ok()
    }

    @Synchronized fun hasAudio(token: String) = token in audio

    // ---------------------------------------------------------------- OpenAI key (format check only)

    private fun keyStatus(u: User) = Reply.json(JSONObject().put("connected", u.openAiKey != null)
        .put("lastFour", u.openAiKey?.takeLast(4)))

    @Synchronized fun openAiKeyStatus(u: User): Reply = keyStatus(u)

    @Synchronized fun setOpenAiKey(u: User, b: JSONObject): Reply {
        val key = b.s("key")?.trim()?.takeIf { KEY_PATTERN.matches(it) } ?: throw HttpError(400, "Ungültiger OpenAI-Key")
        u.openAiKey = key
        return keyStatus(u)
    }

    @Synchronized fun deleteOpenAiKey(u: User): Reply {
        u.openAiKey = null
        return keyStatus(u)
    }
}
