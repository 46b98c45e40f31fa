package me.quavovia.app.data

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local-first save queue with background link enrichment.
 *
 * Two layers:
 *  - Disk (`filesDir/saves.json`): instant render on cold start.
 *  - Backend (token-auth): mutations are sent fire-and-forget; the UI
 *    never waits on the network. On startup we pull the full list and
 *    merge with whatever's local — backend wins on conflict, by id.
 *
 * Each save kicks off an enrichment fetch through [BackendClient.enrich].
 */
class SavesRepository private constructor(
    private val appContext: Context,
) {
    private val file = File(appContext.filesDir, "saves.json")
    /**
     * SupervisorJob keeps one failed child, such as a network call that throws, from cancelling
     * the scope and every other job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val deviceId = AppPrefs.deviceId(appContext)

    private val _saves = MutableStateFlow<List<Save>>(emptyList())
    val saves: StateFlow<List<Save>> = _saves.asStateFlow()

    private val _queuePreview = MutableStateFlow<BackendClient.QueuePreview?>(null)
    val queuePreview: StateFlow<BackendClient.QueuePreview?> = _queuePreview.asStateFlow()

    // Ids deleted locally whose backend delete hasn't been confirmed yet.
    // A concurrent set, since it is read on IO threads while a delete on the main thread adds to it.
    private val tombstones: MutableSet<String> =
        ConcurrentHashMap.newKeySet<String>().apply { addAll(AppPrefs.loadSaveTombstones(appContext)) }

    // Held from the start until the disk load has run, so no write replaces the file before it is
    // read; after that it lets one write run at a time.
    private val diskLock = Mutex(locked = true)

    private fun token(): String? = AppPrefs.currentSessionToken(appContext)

    init {
        // Order matters. The disk load fills the list that sync merges against. Sync then prunes
        // tombstones the backend no longer lists, so the flush below only retries deletes still
        // present remotely.
        scope.launch {
            loadFromDisk()
            diskLock.unlock()
            syncWithBackend()
            refreshQueuePreview()
            flushTombstones()
        }
    }

    fun saveUrl(url: String): Boolean {
        val parsed = UrlParser.parse(url)
        // A duplicate returns false and launches nothing.
        if (_saves.value.any { it.url == url }) return false
        val save = Save(
            id = UUID.randomUUID().toString(),
            url = parsed.url,
            source = parsed.source,
            savedAtMillis = System.currentTimeMillis(),
            authorHandle = parsed.authorHandle,
            topicSlug = parsed.topicSlug,
            urlDomain = parsed.urlDomain,
            pending = true,
        )
        // Prepend so the list stays newest-first, matching the order that sync produces.
        _saves.update { listOf(save) + it }
        scope.launch { persistToDisk() }
        // Push the save to the backend and kick off enrichment in parallel. The queue preview is
        // fetched once the backend has the save.
        scope.launch {
            BackendClient.upsertSave(token(), deviceId, save)
            refreshQueuePreview()
        }
        scope.launch { enrichSave(save.id, save.url) }
        return true
    }

    fun deleteSave(id: String) {
        // Optimistic removal, then tombstone the id so a concurrent
        // sync doesn't resurrect the save.
        _saves.update { list -> list.filterNot { it.id == id } }
        // Locked because coroutines on Dispatchers.IO also add to and remove from this set.
        synchronized(tombstones) { tombstones.add(id) }
        // Persist the tombstone set and the disk snapshot in the
        // same background job.
        scope.launch {
            AppPrefs.saveSaveTombstones(appContext, tombstones)
            persistToDisk()
        }
        // If the backend doesn't confirm the delete, the tombstone stays
        // put and is retried by the flush on the next launch.
        scope.launch {
            val deleted = BackendClient.deleteSave(token(), deviceId, id)
            if (deleted) {
                synchronized(tombstones) { tombstones.remove(id) }
                AppPrefs.saveSaveTombstones(appContext, tombstones)
            }
            refreshQueuePreview()
        }
    }

    /**
     * Per-save manual override. "clear" removes the local override;
     * any other action is stored as-is and sent to the backend.
     */
    fun setOverride(saveId: String, action: String) {
        val clearing = action == "clear"
        // Locally "clear" becomes null, but the literal action string, including "clear", is what
        // gets sent to the backend.
        val next = if (clearing) null else action
        _saves.update { list -> list.map {
            if (it.id == saveId) it.copy(manualOverride = next) else it
        } }
        scope.launch { persistToDisk() }
        scope.launch {
            BackendClient.setSaveOverride(token(), deviceId, saveId, action)
            refreshQueuePreview()
        }
    }

    /**
     * Pull the queue preview from the backend. Does nothing without a
     * session token; a null response leaves the previous preview in place.
     */
    fun refreshQueuePreview() {
        // Without a token no coroutine is launched at all.
        val tok = token() ?: return
        scope.launch {
            val preview = BackendClient.getQueuePreview(tok)
            if (preview != null) _queuePreview.value = preview
        }
    }

    /** Manual re-attempt of enrichment for a single save. */
    fun retryEnrich(id: String) {
        // An unknown id is a no-op and changes no pending flag.
        val save = _saves.value.firstOrNull { it.id == id } ?: return
        _saves.update { list -> list.map {
            if (it.id == id) it.copy(pending = true) else it
        } }
        scope.launch { enrichSave(id, save.url) }
    }

    /**
     * Re-run only translation against saves' existing enriched content,
     * into the current effective language. Cheaper than a full re-enrich
     * since the metadata is already cached on the Save row.
     */
    fun retranslateAll() {
        val targets = _saves.value.filter {
            !it.enrichedTitle.isNullOrBlank() || !it.enrichedDescription.isNullOrBlank()
        }
        if (targets.isEmpty()) return
        val target = AppPrefs.effectiveLang(appContext)
        // Ids are collected into a set so the membership check in the map below is a hash lookup.
        val ids = targets.map { it.id }.toSet()
        _saves.update { list -> list.map {
            if (it.id in ids) it.copy(pending = true) else it
        } }
        for (s in targets) {
            scope.launch {
                retranslateOne(s.id, s.enrichedTitle, s.enrichedDescription, target)
            }
        }
    }

    private suspend fun retranslateOne(
        id: String,
        title: String?,
        description: String?,
        target: String,
    ) {
        // Translates the text captured when retranslateAll ran, not whatever the row holds by now.
        val translated = BackendClient.translate(
            title = title,
            description = description,
            targetLang = target,
        )
        _saves.update { list -> list.map {
            // A null translation keeps the previous translated fields, but pending is still
            // cleared so the card does not stay in its pending state after a failed call.
            if (it.id != id) it else it.copy(
                translatedTitle = translated?.translatedTitle ?: it.translatedTitle,
                translatedDescription = translated?.translatedDescription ?: it.translatedDescription,
                translationLang = translated?.translationLang ?: it.translationLang,
                sourceLang = translated?.sourceLang ?: it.sourceLang,
                pending = false,
            )
        } }
        persistToDisk()
        // Push the updated translation back so the backend copy stays
        // consistent with the card.
        _saves.value.firstOrNull { it.id == id }?.let { s ->
            BackendClient.upsertSave(token(), deviceId, s)
        }
    }

    /**
     * Sweep saves with no enrichment yet and re-enrich them in the
     * background, marking them pending meanwhile. Then sync with the
     * backend and refresh the queue preview.
     */
    fun refreshUnenriched() {
        val targets = _saves.value.filter {
            // Already-pending saves are skipped so an enrichment in flight is not started twice.
            it.enrichedTitle == null && !it.pending
        }
        val targetIds = targets.map { it.id }.toSet()
        if (targetIds.isNotEmpty()) {
            _saves.update { list -> list.map {
                if (it.id in targetIds) it.copy(pending = true) else it
            } }
            targets.forEach { scope.launch { enrichSave(it.id, it.url) } }
        }
        scope.launch {
            syncWithBackend()
            refreshQueuePreview()
        }
    }

    private suspend fun syncWithBackend() {
        // A null list aborts the whole sync before any tombstone pruning, upload or merge, leaving
        // local state as it was.
        val remote = BackendClient.listSaves(token(), deviceId) ?: return
        val remoteById = remote.associateBy { it.id }
        val localById = _saves.value.associateBy { it.id }
        // Drop tombstones the backend has confirmed (no longer in the
        // remote list) so the set doesn't keep growing.
        val resolvedTombstones = tombstones.filter { it !in remoteById }.toSet()
        if (resolvedTombstones.isNotEmpty()) {
            synchronized(tombstones) { tombstones.removeAll(resolvedTombstones) }
            AppPrefs.saveSaveTombstones(appContext, tombstones)
        }
        // Mirror local-only saves up. Excludes tombstoned ids so a
        // pending delete isn't undone by an upsert.
        val localOnly = localById.values.filter {
            it.id !in remoteById && it.id !in tombstones
        }
        for (s in localOnly) {
            BackendClient.upsertSave(token(), deviceId, s)
        }
        // Remote wins for shared ids; locals not on the backend survive
        // so offline-only saves aren't lost. Tombstoned ids are left out
        // on both sides. Locals are read again after the uploads, in one atomic update, so an
        // enrichment or a share that landed meanwhile is kept.
        _saves.update { list ->
            val merged = remote.filter { it.id !in tombstones } +
                list.filter { it.id !in remoteById && it.id !in tombstones }
            // The merged list is remote rows followed by local-only rows; sorting restores
            // newest-first order.
            merged.sortedByDescending { it.savedAtMillis }
        }
        persistToDisk()
    }

    /**
     * Single-URL enrichment via the backend. Patches the in-memory Save
     * with the response, persists, and pushes the enriched row back to
     * the backend.
     */
    private suspend fun enrichSave(id: String, url: String) {
        val target = AppPrefs.effectiveLang(appContext)
        val enrich = BackendClient.enrich(url, targetLang = target)
        _saves.update { list -> list.map {
            // Unlike retranslateOne, a null response here resets every enrichment field to null.
            // That leaves enrichedTitle null, so refreshUnenriched and the next loadFromDisk will
            // pick the save up again.
            if (it.id != id) it else it.copy(
                enrichedTitle = enrich?.title,
                enrichedDescription = enrich?.description,
                enrichedImage = enrich?.image,
                enrichedAuthor = enrich?.author,
                enrichedSite = enrich?.site,
                enrichedAtMillis = if (enrich != null) System.currentTimeMillis() else null,
                translatedTitle = enrich?.translatedTitle,
                translatedDescription = enrich?.translatedDescription,
                translationLang = enrich?.translationLang,
                sourceLang = enrich?.sourceLang,
                pending = false,
            )
        } }
        persistToDisk()
        // Re-read after the update; if the save was deleted meanwhile, nothing is pushed.
        _saves.value.firstOrNull { it.id == id }?.let { s ->
            BackendClient.upsertSave(token(), deviceId, s)
        }
    }

    private fun loadFromDisk() {
        if (!file.exists()) return
        // A corrupt file throws here and discards the whole load rather than crashing. A row with a
        // missing required key or an unknown source name is skipped alone.
        runCatching {
            val json = JSONArray(file.readText())
            val loaded = (0 until json.length()).mapNotNull { i ->
                val o = json.getJSONObject(i)
                runCatching { Save(
                    id = o.getString("id"),
                    url = o.getString("url"),
                    source = SaveSource.valueOf(o.getString("source")),
                    savedAtMillis = o.getLong("savedAtMillis"),
                    authorHandle = o.optString("authorHandle").takeIf { it.isNotEmpty() },
                    topicSlug = o.optString("topicSlug").takeIf { it.isNotEmpty() },
                    urlDomain = o.optString("urlDomain", ""),
                    enrichedTitle = o.optString("enrichedTitle").takeIf { it.isNotEmpty() },
                    enrichedDescription = o.optString("enrichedDescription").takeIf { it.isNotEmpty() },
                    enrichedImage = o.optString("enrichedImage").takeIf { it.isNotEmpty() },
                    enrichedAuthor = o.optString("enrichedAuthor").takeIf { it.isNotEmpty() },
                    enrichedSite = o.optString("enrichedSite").takeIf { it.isNotEmpty() },
                    enrichedAtMillis = o.optLong("enrichedAtMillis", 0L).takeIf { it > 0L },
                    translatedTitle = o.optString("translatedTitle").takeIf { it.isNotEmpty() },
                    translatedDescription = o.optString("translatedDescription").takeIf { it.isNotEmpty() },
                    translationLang = o.optString("translationLang").takeIf { it.isNotEmpty() },
                    sourceLang = o.optString("sourceLang").takeIf { it.isNotEmpty() },
                    episodeId = o.optString("episodeId").takeIf { it.isNotEmpty() },
                    manualOverride = o.optString("manualOverride").takeIf { it.isNotEmpty() },
                    pending = o.optBoolean("pending", false),
                ) }.getOrNull()
            }
            // Saves made before the load finished stay in front of the loaded ones.
            _saves.update { list -> list + loaded.filter { l -> list.none { it.id == l.id } } }
            // Resume enrichment for anything still pending or never enriched.
            loaded
                .filter { it.pending || it.enrichedTitle == null }
                .forEach { s -> scope.launch { enrichSave(s.id, s.url) } }
        }
    }

    private suspend fun persistToDisk() = diskLock.withLock {
        // Serialize a single snapshot so concurrent updates to _saves can't mix into this write.
        // Each call rewrites the whole file; the snapshot is taken under the lock, so the last
        // write holds the newest list.
        val snapshot = _saves.value
        runCatching {
            val json = JSONArray()
            for (s in snapshot) {
                val o = JSONObject()
                    .put("id", s.id)
                    .put("url", s.url)
                    .put("source", s.source.name)
                    .put("savedAtMillis", s.savedAtMillis)
                    .put("urlDomain", s.urlDomain)
                    .put("pending", s.pending)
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
                s.episodeId?.let { o.put("episodeId", it) }
                s.manualOverride?.let { o.put("manualOverride", it) }
                json.put(o)
            }
            // Write failures are swallowed; the in-memory list stays authoritative until the next
            // successful persist.
            file.writeText(json.toString())
        }
    }

    /**
     * Retry of any deletes whose tombstone survived a prior process
     * death. Called once on init, after the disk load and the first
     * sync pass.
     */
    private suspend fun flushTombstones() {
        // Iterate over a copy because other coroutines may change the set during the network
        // calls.
        val pending = tombstones.toList()
        if (pending.isEmpty()) return
        val tok = token()
        for (id in pending) {
            val confirmed = BackendClient.deleteSave(tok, deviceId, id)
            if (confirmed) {
                synchronized(tombstones) { tombstones.remove(id) }
            }
        }
        // Persisted once after all attempts; ids whose delete failed stay for the next launch.
        AppPrefs.saveSaveTombstones(appContext, tombstones)
    }

    companion object {
        /**
         * Volatile plus the second check inside the lock ensures only one instance is built and is
         * seen by all threads.
         */
        @Volatile private var INSTANCE: SavesRepository? = null
        fun get(context: Context): SavesRepository =
            INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so no Activity outlives its lifecycle
                // through this singleton.
                INSTANCE ?: SavesRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
