/*
 * Drives the Library list and the save detail through MainActivity against a TestBackend. Each
 * test registers handlers, signs in through AppPrefs and starts the app via AppHost. It then
 * checks screen texts, backend calls, toasts and started activities. The remote map and the
 * selected set are the backend's state: setUp's handlers serve them as the saves list and the
 * queue preview, and tests change them before start and from inside other handlers. Saves go into
 * remote before signedIn, so the backend already holds them when the app starts.
 */
package me.quavovia.app

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Library and save detail jobs, run through MainActivity against the tests' backend. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val backend = TestBackend()
    private val app get() = RuntimeEnvironment.getApplication()

    /** The backend's saves (id -> JSON) and its next-episode selection. */
    private val remote = ConcurrentHashMap<String, String>()
    /**
     * Shared between the test thread and the backend's handlers, hence the concurrent set.
     */
    private val selected = ConcurrentHashMap.newKeySet<String>()

    @Before fun setUp() {
        backend.start()
        // An empty remote map gives an empty saves array.
        backend.on("GET", "/api/saves/") { TestBackend.json(200, """{"saves":[${remote.values.joinToString(",")}]}""") }
        backend.on("GET", "/api/queue/preview") {
            // Only selected ids that still exist in remote are reported, so a deleted save drops
            // out of the header count. For example, remote {a, c} with selected {a, b, c} gives
            // two selectedIds and a totalEligible of 2.
            TestBackend.json(200, """{"selectedIds":[${selected.filter { it in remote.keys }.joinToString(",") { "\"$it\"" }}],"totalEligible":${remote.size}}""")
        }
    }

    @After fun tearDown() = backend.stop()

    private fun save(id: String, title: String, at: Long, extra: String = "", url: String = "https://$id.example/p") {
        remote[id] = """{"id":"$id","url":"$url","source":"Web","savedAtMillis":$at,"urlDomain":"$id.example","enrichedTitle":"$title"$extra}"""
    }

    /**
     * Writes a token, a user and the onboarding flag before start, so the app opens signed in and
     * past onboarding.
     */
    private fun AppHost.signedIn(intent: Intent = Intent(Intent.ACTION_MAIN)): AppHost {
        AppPrefs.saveAuth(app, "tok-1", AuthRepository.User("u1", "ada@example.com", "Ada", null))
        AppPrefs.markOnboardingDone(app)
        return apply { start(intent) }
    }

    /**
     * nextStartedActivity consumes the recorded activity. The share must arrive as a chooser whose
     * wrapped intent carries the text; a missing wrapped intent fails the test at !!.
     */
    private fun sharedText(): String? {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    /**
     * The enrich handler answers 502 unless the request body mentions page. It also delays its
     * headers three seconds, so the enriching label stays visible. The first share wraps the link
     * in a sentence with a trailing full stop, and the later share of $base/page without the stop
     * must count as the same save.
     */
    @Test
    fun sharedLinksBecomeCardsAndADuplicateIsRefused() = runAppTest { h ->
        val base = System.getProperty("quavovia.backendUrl")
        // An 8 by 8 PNG filled with one colour; finding that colour on screen shows the enriched
        // image was loaded and drawn.
        val png = ByteArrayOutputStream().also { out ->
            val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 8) for (y in 0 until 8) img.setRGB(x, y, 0xE65A1E)
            ImageIO.write(img, "png", out)
        }.toByteArray()
        backend.on("GET", "/pic.png") { MockResponse().setBody(Buffer().write(png)) }
        backend.on("POST", "/api/enrich") { c ->
            if ("page" !in c.body) TestBackend.json(502, "{}")
            else TestBackend.json(200, """{"title":"Seitentitel","site":"Blog","image":"$base/pic.png"}""")
                .setHeadersDelay(3, TimeUnit.SECONDS)
        }
        // The queue selects what the backend has received.
        backend.on("GET", "/api/queue/preview") {
            // Every non-empty save push counts, made distinct by id, so a save pushed twice still
            // counts once.
            val ids = backend.callsTo("POST", "/api/saves/").filter { it.body.isNotEmpty() }.map { JSONObject(it.body).getString("id") }.distinct()
            TestBackend.json(200, """{"selectedIds":${JSONArray(ids)},"totalEligible":${ids.size}}""")
        }
        val host = h.signedIn()
        host.deliver(AppHost.shareIntent("Lies das: $base/page."))
        host.waitFor("Wird angereichert…")
        host.waitFor("1 Post in deinem nächsten QuavoVia")
        host.waitFor("Seitentitel")
        // Samples every eighth pixel of the root capture; the PNG's RGB with full alpha must
        // appear at one of those points.
        host.waitUntil("image shown") {
            val px = onRoot().captureToImage().toPixelMap()
            (0 until px.width step 8).any { x -> (0 until px.height step 8).any { y -> px[x, y] == Color(0xFFE65A1E) } }
        }
        // The enrich handler answers 502 here, because the body lacks page, so the test expects
        // the title and the author name to come from the post link itself.
        host.deliver(AppHost.shareIntent("https://www.linkedin.com/posts/jane-doe-3a1b2c9_kotlin-compose-activity-7123-abcd"))
        host.waitFor("Kotlin compose")
        assertTrue("Jane Doe" in host.texts())
        // The repository's start may enrich a save again, so the duplicate is judged by what it adds.
        val enriching = backend.callsTo("POST", "/api/enrich").size
        host.deliver(AppHost.shareIntent("$base/page"))
        // The duplicate must neither add a second card nor trigger another enrich call.
        assertEquals(1, host.texts().count { it == "Seitentitel" })
        assertEquals(enriching, backend.callsTo("POST", "/api/enrich").size)
    }

    /**
     * saves.json is written to filesDir before start, so the app finds a save from a previous run
     * on disk.
     */
    @Test
    fun aLinkSharedAtColdStartJoinsTheSavesOnDisk() = runAppTest { h ->
        File(app.filesDir, "saves.json").writeText(
            """[{"id":"d","url":"https://d.example/p","source":"Web","savedAtMillis":1000,"urlDomain":"d.example","enrichedTitle":"Vom Gerät"}]"""
        )
        // Every IO thread is kept busy until the share has arrived, so the disk load runs after it,
        // as on a slow device.
        val threads = Runtime.getRuntime().availableProcessors().coerceAtLeast(64)
        val busy = CountDownLatch(threads)
        val free = CountDownLatch(1)
        repeat(threads) { Dispatchers.IO.dispatch(EmptyCoroutineContext) { busy.countDown(); free.await() } }
        busy.await()
        // free is released in finally, so the blocked IO tasks end even if start throws.
        val host = try { h.signedIn(AppHost.shareIntent("https://n.example/neu")) } finally { free.countDown() }
        // The disk save with id d must reach the backend, which shows the disk load did run after
        // the delayed start.
        host.waitUntil("disk save synced") { backend.callsTo("POST", "/api/saves/").any { "\"id\":\"d\"" in it.body } }
        host.waitFor("https://n.example/neu")
        // The shared link and the save from disk must be listed together.
        assertTrue("Vom Gerät" in host.texts())
    }

    /**
     * Leeren clears the field between queries, so each type call starts from empty. The spaced
     * upper-case query must match one of the two titles. A query with no hit shows its own
     * message, and a blank query shows everything without a found count.
     */
    @Test
    fun searchMatchesTrimmedAnyCaseAndIgnoresBlank() = runAppTest { h ->
        save("a", "Kotlin auf dem Server", 2000)
        save("b", "Rezepte", 1000)
        val host = h.signedIn()
        host.waitFor("Rezepte")
        host.type(0, " KOTLIN ")
        host.waitFor("1 von 2 gefunden")
        assertFalse("Rezepte" in host.texts())
        host.tap("Leeren")
        host.type(0, "zzz")
        host.waitFor("Nichts gefunden für \"zzz\"")
        host.tap("Leeren")
        host.type(0, "   ")
        val texts = host.texts()
        assertTrue("Rezepte" in texts && "Kotlin auf dem Server" in texts)
        assertFalse(texts.any { "gefunden" in it })
    }

    /**
     * Starts with a selected and b not. The override handler sleeps 300 ms, records each action as
     * action:id and moves the id in or out of selected. Re-adding a save that was excluded by hand
     * is expected to send clear rather than include. After it, the handler's else branch selects a
     * again, so the header reads 2.
     */
    @Test
    fun toggleIncludesExcludesAndClearsWithHeaderFromPreview() = runAppTest { h ->
        save("a", "Erster", 2000)
        save("b", "Zweiter", 1000)
        selected += "a"
        val actions = mutableListOf<String>()
        backend.on("POST", "/api/queue/override") { c ->
            // The backend applies the override late, so a preview fetched alongside would be stale.
            Thread.sleep(300)
            val o = c.json()
            val id = o.getString("saveId")
            actions += o.getString("action") + ":" + id
            if (o.getString("action") == "exclude") selected -= id else selected += id
            TestBackend.json(200, "{}")
        }
        val host = h.signedIn()
        host.waitFor("1 Post in deinem nächsten QuavoVia")
        host.tap("+") // b: not selected, no override
        host.waitFor("2 Posts in deinem nächsten QuavoVia")
        host.tap("In nächster Folge") // a: selected, no override
        host.waitFor("1 Post in deinem nächsten QuavoVia")
        host.tap("+") // a: excluded by hand
        host.waitFor("2 Posts in deinem nächsten QuavoVia")
        assertEquals(listOf("include:b", "exclude:a", "clear:a"), actions)
    }

    /**
     * All three saves start selected. c's first DELETE returns 500, so deleting c and b leaves
     * remote {a, c}; the preview then reports a and c, and the header reads 2 Posts. After the
     * restart, the third DELETE call is c's retry, which succeeds and leaves only a.
     */
    @Test
    fun longPressSharesAndDeletesAndADeleteSurvivesARestart() = runAppTest { h ->
        save("a", "Erster Beitrag", 3000)
        save("b", "Zweiter Beitrag", 2000)
        save("c", "Dritter Beitrag", 1000)
        selected += remote.keys
        backend.on("DELETE", "/api/saves/") { c ->
            Thread.sleep(300)
            // c's first delete fails, so its tombstone stays.
            if (c.path.endsWith("/c") && backend.callsTo("DELETE", "/api/saves/").count { it.path.endsWith("/c") } == 1) TestBackend.json(500, "{}")
            else TestBackend.json(200, "{}").also { remote.remove(c.path.substringAfterLast('/')) }
        }
        val host = h.signedIn()
        host.waitFor("3 Posts in deinem nächsten QuavoVia")
        host.longPress("Erster Beitrag")
        host.tap("Teilen")
        // A long-press share sends the title, a blank line and the URL.
        assertEquals("Erster Beitrag\n\nhttps://a.example/p", sharedText())
        for (title in listOf("Dritter Beitrag", "Zweiter Beitrag")) {
            host.longPress(title)
            host.tap("Löschen")
            assertEquals("Gelöscht", ShadowToast.getTextOfLatestToast())
            assertFalse(title in host.texts())
        }
        host.waitFor("2 Posts in deinem nächsten QuavoVia")
        host.restart()
        host.waitUntil("delete retried") { backend.callsTo("DELETE", "/api/saves/").size == 3 }
        host.waitFor("Erster Beitrag")
        assertEquals(listOf("Erster Beitrag"), host.texts().filter { "Beitrag" in it })
    }

    /**
     * x is pushed, and its id, timestamp and URL are copied into a server row titled Vom Server; r
     * is a server-only save at 1000. After the restart the list is expected newest first: y, which
     * remote never received, then the server's version of x, then r. x's bare URL must be gone,
     * since the server row carries a title.
     */
    @Test
    fun syncKeepsRemoteRowsAndLocalOnlySavesNewestFirst() = runAppTest { h ->
        // Enrichment never answers in time, so only the sync changes the rows.
        val gate = CountDownLatch(1)
        backend.on("POST", "/api/enrich") { gate.await(20, TimeUnit.SECONDS); TestBackend.json(502, "{}") }
        val host = h.signedIn()
        host.deliver(AppHost.shareIntent("https://x.example/alt"))
        host.waitUntil("pushed") { backend.callsTo("POST", "/api/saves/").any { "x.example" in it.body } }
        val old = JSONObject(backend.callsTo("POST", "/api/saves/").first { "x.example" in it.body }.body)
        host.deliver(AppHost.shareIntent("https://y.example/neu"))
        host.waitFor("https://y.example/neu")
        save(old.getString("id"), "Vom Server", old.getLong("savedAtMillis"), url = old.getString("url"))
        save("r", "Nur am Server", 1000)
        host.restart()
        host.waitFor("Vom Server")
        host.waitFor("Nur am Server")
        val t = host.texts()
        assertTrue(t.indexOf("https://y.example/neu") < t.indexOf("Vom Server") && t.indexOf("Vom Server") < t.indexOf("Nur am Server"))
        assertFalse("https://x.example/alt" in t)
        // Opens the gate so that blocked enrich handlers return before the backend stops.
        gate.countDown()
    }

    /**
     * The save carries a translated title plus source and target languages, and its detail opens
     * on the translation. Toggling to the original and back, opening the original link, sharing
     * the translated title with its URL, and deleting are each checked. Deleting the only save
     * must leave the empty-library text.
     */
    @Test
    fun saveDetailTogglesTranslationOpensSharesAndDeletes() = runAppTest { h ->
        save("a", "Originaltitel", 2000, ""","translatedTitle":"[EN] Originaltitel","sourceLang":"de","translationLang":"en"""")
        val host = h.signedIn()
        host.tap("[EN] Originaltitel".also { host.waitFor(it) })
        host.waitFor("Original · DE")
        host.tap("Original · DE")
        host.waitFor("Originaltitel")
        host.tap("EN")
        host.waitFor("[EN] Originaltitel")
        host.tap("Original öffnen")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://a.example/p", view.action to view.dataString)
        host.tap("Teilen")
        assertEquals("[EN] Originaltitel\n\nhttps://a.example/p", sharedText())
        host.tap("Zurück")
        host.tap("[EN] Originaltitel")
        host.tap("Löschen")
        assertEquals("Gelöscht", ShadowToast.getTextOfLatestToast())
        host.waitFor("Deine Library ist noch leer")
    }
}
