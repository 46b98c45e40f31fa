/*
 * Exercises the Player tab against a TestBackend: episode generation and its polling, failed and
 * refused jobs, the monthly limit, play and pause through PlaybackController, the mini bar,
 * episode detail, deletion and play links. The eps vector is the backend's episode list, served in
 * vector order by setUp's handler. Tests fill it through open or add to it while the app polls.
 * open signs in, starts the app, opens the Player tab and waits for the last label added or for
 * the empty-list text.
 */
package me.quavovia.app

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import java.util.Vector
import java.util.concurrent.TimeUnit
import me.quavovia.app.TestBackend.Companion.json
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.PendingNav
import me.quavovia.app.playback.PlaybackController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The Player tab, the episode player, the mini bar, episode detail and the play link. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val backend = TestBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Vector is synchronized: the test thread adds entries that the backend's handler reads.
     */
    private val eps = Vector<String>()

    @Before fun setUp() {
        backend.start()
        backend.on("GET", "/api/episodes") { json(200, """{"episodes":[${eps.joinToString()}]}""") }
    }

    @After fun tearDown() = backend.stop()

    /**
     * durationSeconds 754 is 12 minutes 34 seconds, the 12:34 that playPausePlayBack waits for.
     */
    private fun ep(n: Int) = """{"episodeId":"e$n","weekLabel":"KW $n","audioUrl":"http://a/audio/t$n.mp3","durationSeconds":754}"""

    /** Signed in, on the Player tab with episodes 1..[n]. */
    private fun AppHost.open(n: Int = 0): AppHost {
        (1..n).forEach { eps.add(ep(it)) }
        AppPrefs.saveAuth(app, "tok-1", AuthRepository.User("u1", "ada@example.com", "Ada", null))
        AppPrefs.markOnboardingDone(app)
        // With no episodes it waits for the empty-list text instead of a label.
        return apply { start(); tap("Player"); waitFor(if (n > 0) "KW $n" else "Noch keine Folgen") }
    }

    @Test
    fun generateTwoEpisodes() = runAppTest { h ->
        var ready = false
        // Each POST resets ready and names the job after the current list size. The first run
        // therefore gets j0 and the second j1, matching the j${n - 1} that the loop polls.
        backend.on("POST", "/api/generate") { ready = false; json(200, """{"jobId":"j${eps.size}"}""") }
        backend.on("GET", "/api/generate/") { json(200, """{"status":"${if (ready) "ready" else "queued"}"}""") }
        val host = h.open()
        for (n in 1..2) {
            host.tap("Neue Folge erstellen")
            host.waitUntil("polled") { backend.callsTo("GET", "/api/generate/j${n - 1}").size >= 2 }
            assertTrue("In der Warteschlange…" in host.texts())
            // The episode is inserted at index 0 before ready is reported, so the app's next fetch
            // lists the newest first.
            eps.add(0, ep(n))
            ready = true
            host.waitFor("KW $n")
            host.waitFor("Neue Folge erstellen")
        }
        assertTrue("KW 1" in host.texts())
        // A finished job is expected to clear the stored job id.
        assertNull(AppPrefs.activeJobId(app))
    }

    @Test
    fun failedJobAndRefusalShowTheirText() = runAppTest { h ->
        // A job left running by the last session is polled again.
        AppPrefs.setActiveJobId(app, "j9")
        // The stored job j9 reports failed with an error message that must appear, and its stored
        // id must then be cleared.
        backend.on("GET", "/api/generate/j9") { json(200, """{"status":"failed","errorMessage":"TTS kaputt"}""") }
        backend.on("POST", "/api/generate") { json(400, """{"error":"Keine Saves für die nächste Folge"}""") }
        val host = h.open()
        host.waitFor("TTS kaputt")
        assertNull(AppPrefs.activeJobId(app))
        // A 400 refusal shows its error text in place of the old failure and leaves the button
        // available.
        host.tap("Neue Folge erstellen")
        host.waitFor("Keine Saves für die nächste Folge")
        assertFalse("TTS kaputt" in host.texts())
        assertTrue("Neue Folge erstellen" in host.texts())
    }

    @Test
    fun lastAllowedEpisodeLeadsToPaywallAndPricing() = runAppTest { h ->
        var used = 3
        // The prefs body is TestBackend.PREFS with its month counter set to used. The generate
        // call raises it from 3 to 4, and the test expects the limit text to replace the generate
        // button.
        backend.on("GET", "/api/me/prefs") { json(200, TestBackend.PREFS.replace("Month\":0", "Month\":$used")) }
        backend.on("POST", "/api/generate") { used = 4; json(200, """{"jobId":"j1"}""") }
        backend.on("GET", "/api/generate/j1") { json(200, """{"status":"ready"}""") }
        val host = h.open()
        host.tap("Neue Folge erstellen")
        host.waitFor("Monatslimit erreicht")
        assertFalse("Neue Folge erstellen" in host.texts())
        host.tap("Tarif wählen")
        host.waitFor("Tarife & Subscription")
    }

    @Test
    fun playPausePlayBack() = runAppTest { h ->
        val host = h.open(1)
        host.tap("KW 1")
        host.waitFor("12:34")
        val ctl = PlaybackController.controller.value!!
        assertTrue(ctl.isPlaying)
        assertEquals("http://a/audio/t1.mp3", ctl.currentMediaItem?.mediaId)
        // Advancing the shadow clock by 65 seconds moves the position to 1:05. It stays there
        // through pause and play, because no time passes between them.
        ShadowSystemClock.advanceBy(65, TimeUnit.SECONDS)
        host.waitFor("1:05")
        host.tap("Pause")
        assertFalse(ctl.isPlaying)
        host.tap("Abspielen")
        assertTrue(ctl.isPlaying)
        assertTrue("1:05" in host.texts())
        host.back()
        host.waitFor("Neue Folge erstellen")
    }

    @Test
    fun miniBarShowsCurrentEpisodeAndExpands() = runAppTest { h ->
        val host = h.open(2)
        host.tap("KW 2")
        // Returning to the list keeps the episode playing, so the mini bar shows Läuft; pausing
        // from the bar turns it to Pausiert.
        host.tap("Zurück")
        host.waitFor("Läuft")
        host.tap("Pause")
        host.waitFor("Pausiert")
        host.tap("Pausiert")
        host.waitFor("QuavoVia Briefing")
        // The current episode opens as it is: still paused, not started again.
        assertFalse(PlaybackController.controller.value!!.isPlaying)
        assertTrue("KW 2" in host.texts())
    }

    @Test
    fun scriptAndSourceOpenFromTheList() = runAppTest { h ->
        backend.on("GET", "/api/episodes/e1") {
            json(200, """{"episode":${ep(1)},"scriptText":"Hallo.\n\nTschüss.",""" +
                """"sources":[{"id":"s1","url":"https://example.com/a","source":"Web","title":"Quelle A"}]}""")
        }
        val host = h.open(1)
        host.tap("Skript & Quellen")
        host.waitFor("Quelle A")
        assertTrue("Tschüss." in host.texts())
        host.tap("Quelle A")
        // The source link is started from the activity, so the activity's shadow records the view
        // intent.
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", opened.action to opened.dataString)
    }

    // Resumed on the UI thread as on a device (the default unconfined one resumes on an IO thread: no Toast).
    @Test
    fun deleteAfterConfirmKeepAfterCancel() = runAppTest { h ->
        var code = 500
        // In each pair, the first Löschen is the list's button and the second is the dialog's,
        // which AppHost.tap prefers while a dialog shows a clickable match. Cancel sends nothing,
        // so only the refused attempt and the accepted one reach the backend, both for e1.
        backend.on("DELETE", "/api/episodes/") { json(code, "{}") }
        val host = h.open(2)
        host.tap("Löschen")
        host.tap("Abbrechen")
        assertTrue("KW 1" in host.texts() && "Folge löschen?" !in host.texts())
        // Refused by the backend: the episode stays.
        host.tap("Löschen")
        host.tap("Löschen")
        host.waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "Löschen fehlgeschlagen" }
        assertTrue("KW 1" in host.texts())
        code = 200
        host.tap("Löschen")
        host.tap("Löschen")
        host.waitUntil("deleted") { "KW 1" !in host.texts() }
        assertEquals(listOf("/api/episodes/e1", "/api/episodes/e1"), backend.callsTo("DELETE", "/").map { it.path })
        assertEquals("Episode gelöscht", ShadowToast.getTextOfLatestToast())
        assertTrue("KW 2" in host.texts())
    }

    @Test
    fun playLinkOpensItsEpisodeAndDropsAnUnknownOne() = runAppTest { h ->
        val host = h.open(2)
        // An unknown episode in the link must be dropped from PendingNav, and the list must stay.
        host.deliver(AppHost.viewIntent("https://app.example/play/u1/nope"))
        host.waitUntil("dropped") { PendingNav.playEpisode.value == null }
        assertTrue("Neue Folge erstellen" in host.texts())
        // This link ends in t1, as in episode 1's audio URL rather than its id e1, and the test
        // expects it to open KW 1 and clear PendingNav.
        host.deliver(AppHost.viewIntent("https://app.example/play/u1/t1"))
        host.waitFor("QuavoVia Briefing")
        assertTrue("KW 1" in host.texts())
        assertNull(PendingNav.playEpisode.value)
    }
}
