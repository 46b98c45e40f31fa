/*
 * Drives the Settings screen of a signed-in user: podcast preferences sent to the backend and
 * reloaded from it, connecting and removing an OpenAI key, the legal and pricing links, sign-out
 * and account deletion. Each test enters through open, which waits for the account line; with the
 * default prefs (tier free, effective plus) that line reads plus with the trial marker. Nodes are
 * found by their visible text, so tapAt takes an index to choose among repeated labels, and
 * checked reads the text right after a label. Several tests keep state in local variables that
 * route lambdas capture, so a reply changes when the test flips that state.
 */
package me.quavovia.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.BackendClient
import me.quavovia.app.playback.PlaybackController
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

/** Issue 8: the Settings screen, signed in, from the Settings tab. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = TestBackend()
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        backend.start()
        AppPrefs.saveAuth(app, "tok-1", AuthRepository.User("u1", "ada@example.com", "Ada", null))
        AppPrefs.markOnboardingDone(app)
    }

    @After fun tearDown() = backend.stop()

    private fun AppHost.open(): AppHost = apply {
        start()
        tap("Settings")
        waitFor("ada@example.com · Tarif: plus (Probezeit)")
    }

    /** Taps the [index]th node showing exactly [text], scrolled into view first. */
    private fun AppHost.tapAt(text: String, index: Int = 0) {
        // A failed scroll is ignored so the click still happens; index counts the matches in the
        // order onAllNodes returns them.
        ui.onAllNodes(hasText(text))[index].apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /**
     * A choice counts as selected when the text right after its label is "✓". If the label is
     * missing, indexOf gives -1 and the first text on screen is tested instead.
     */
    private fun AppHost.checked(label: String) = texts().let { it[it.indexOf(label) + 1] == "✓" }

    /**
     * Reads the on/off state of the one toggleable node; onNode fails when there is none or more
     * than one.
     */
    private fun AppHost.switch() = ui.onNode(isToggleable()).fetchSemanticsNode().config[SemanticsProperties.ToggleableState]

    @Test
    fun podcastPrefsAreSentAndKeptAfterRestart() = runAppTest { h ->
        val prefs = JSONObject(TestBackend.PREFS)
        backend.on("GET", "/api/me/prefs") { TestBackend.json(200, prefs.toString()) }
        backend.on("POST", "/api/me/prefs") { c ->
            c.json().let { b -> b.keys().forEach { prefs.put(it, b.get(it)) } }
            TestBackend.json(200, prefs.toString())
        }
        backend.on("GET", "/api/saves/") {
            TestBackend.json(200, """{"saves":[{"id":"s1","url":"https://example.org/a","source":"Web","savedAtMillis":1,"urlDomain":"example.org","enrichedTitle":"A title"}]}""")
        }
        // Echoes the requested target language in the translated title, so the Library text shows
        // which language the app asked for.
        backend.on("POST", "/api/translate") { c ->
            TestBackend.json(200, """{"translatedTitle":"[FR] A title","translationLang":"${c.json().getString("targetLang")}"}""")
        }
        val host = h.open()
        var sent = 0
        // Each change is one request; the next tap waits for it, so they arrive in order.
        fun change(text: String, index: Int = 0) {
            host.tapAt(text, index)
            sent++
            host.waitUntil("sent") { backend.callsTo("POST", "/api/me/prefs").size == sent }
        }
        change("Nova · Weiblich, klar")
        change("Energy · Lebhaft, motivierend")
        change("Français")
        // The first "+" changes targetMinutes and the second "−" (index 1) changes maxPosts, as
        // the assertions below show: four taps take 15 to 30, and eight take 8 to 1.
        repeat(4) { change("+") }
        repeat(8) { change("−", 1) }
        // The switch starts on because the default prefs have enrich true. Toggling sends one more
        // POST that change does not count, so the wait below checks the stored value instead.
        host.waitUntil("switch shown") { host.switch() == ToggleableState.On }
        host.toggle(0)
        host.waitUntil("all sent") { !prefs.getBoolean("enrich") }
        assertEquals("nova", prefs.getString("voice"))
        assertEquals("energy", prefs.getString("tonality"))
        assertEquals("fr", prefs.getString("prefLang"))
        assertEquals(30, prefs.getInt("targetMinutes"))
        assertEquals(1, prefs.getInt("maxPosts"))
        // The queue preview is fetched more than once, not only when the screen opens.
        assertTrue(backend.callsTo("GET", "/api/queue/preview").size > 1)

        host.tap("Library")
        host.waitFor("[FR] A title")

        // After the restart every value is read back from the backend's merged object.
        host.restart()
        host.tap("Settings")
        host.waitUntil("prefs loaded") { host.checked("Nova · Weiblich, klar") }
        assertTrue(host.checked("Energy · Lebhaft, motivierend") && host.checked("Français"))
        // "30 Min" is the minutes label and "1" the post count.
        assertTrue("30 Min" in host.texts() && "1" in host.texts())
        assertEquals(ToggleableState.Off, host.switch())
    }

    @Test
    fun openAiKeyIsConnectedShownAndRemoved() = runAppTest { h ->
        var key: String? = null
        // Reports whether a key is stored and its last four characters.
        backend.on("GET", "/api/account/openai-key") { TestBackend.json(200, """{"connected":${key != null},"lastFour":"${key?.takeLast(4)}"}""") }
        backend.on("POST", "/api/account/openai-key") { c ->
            val k = c.json().getString("key")
            // Accepts only "sk-" followed by at least 20 characters: "sk-kurz" fails, while the
            // 33-character key passes.
            if (Regex("sk-.{20,}").matches(k)) TestBackend.json(200, "{}").also { key = k }
            else TestBackend.json(400, """{"error":"Ungültiger OpenAI-Key"}""")
        }
        backend.on("DELETE", "/api/account/openai-key") { key = null; TestBackend.json(200, "{}") }
        val host = h.open()
        host.tapAt("OpenAI-Key verbinden")
        host.type(0, "sk-kurz")
        host.tapAt("Verbinden")
        host.waitFor("Ungültiger OpenAI-Key")
        host.tapAt("Später")
        host.tapAt("OpenAI-Key verbinden")
        // The typed text starts with a space but the stored key does not, so the app trims the
        // input before sending it.
        host.type(0, " sk-abcdefghijklmnopqrstuvwxyz1234")
        host.tapAt("Verbinden")
        host.waitFor("Verbunden · Key endet auf 1234")
        assertEquals("sk-abcdefghijklmnopqrstuvwxyz1234", key)
        assertEquals("Pro Connect bereit ✓", ShadowToast.getTextOfLatestToast())
        host.tapAt("Key entfernen")
        host.waitFor("Nicht verbunden")
        // Exactly one DELETE was sent.
        assertEquals(1, backend.callsTo("DELETE", "/api/account/openai-key").size)
    }

    @Test
    fun subscriptionOpensPricingAndLegalLinksOpen() = runAppTest { h ->
        val host = h.open()
        // Each label must start an ACTION_VIEW intent for its page. nextStartedActivity removes
        // the intent it returns, so each pass sees its own.
        mapOf("Datenschutz" to "privacy", "Nutzungsbedingungen" to "terms").forEach { (label, page) ->
            host.tapAt(label)
            val intent = shadowOf(host.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://app.example/$page", intent.dataString)
        }
        host.tapAt("Subscription verwalten")
        host.waitFor("Tarife & Subscription")
    }

    @Test
    fun signOutAfterConfirmingThenSignInAgain() = runAppTest { h ->
        backend.on("POST", "/api/auth/signin") { TestBackend.json(200, """{"token":"tok-2","userId":"u1","email":"ada@example.com"}""") }
        val host = h.open()
        // Playback runs before sign-out so the test can check that sign-out stops it and clears
        // the current episode.
        PlaybackController.playEpisode(BackendClient.Episode("e1", "KW 1", "http://a/audio/t1.mp3", 60, null, null, 0))
        host.tapAt("Abmelden")
        // Cancelling the confirmation closes it and keeps the session.
        host.tapAt("Abbrechen")
        assertFalse("Wirklich abmelden?" in host.texts())
        host.tapAt("Abmelden")
        host.tap("Abmelden")
        host.waitFor("Mit Google anmelden")
        assertEquals(null, AppPrefs.loadAuth(app))
        host.waitUntil("playback stopped") { PlaybackController.currentEpisode.value == null }
        assertFalse(PlaybackController.controller.value!!.isPlaying)
        // The sign-out request carries the old token and may arrive after the screen has changed,
        // hence the wait.
        host.waitUntil("signed out at the backend") { backend.callsTo("POST", "/api/auth/signout").any { it.auth == "Bearer tok-1" } }
        host.type(0, "ada@example.com")
        host.type(1, "geheim123")
        host.tap("Anmelden")
        host.waitFor("Deine Library ist noch leer")
        // Signing in again stores the new token from the signin reply.
        assertEquals("tok-2", AppPrefs.loadAuth(app)?.first)
    }

    @Test
    fun accountIsDeletedOnlyAfterBothConfirmations() = runAppTest { h ->
        var ok = false
        // ok is read on each request, so the same route refuses at first and accepts once it is
        // flipped.
        backend.on("DELETE", "/api/account") { TestBackend.json(if (ok) 200 else 500, "{}") }
        val host = h.open()
        // Cancelling at either of the two confirmation steps sends no DELETE.
        host.tapAt("Konto löschen")
        host.tapAt("Abbrechen")
        host.tapAt("Konto löschen")
        host.tapAt("Löschen")
        host.tapAt("Abbrechen")
        assertTrue(backend.callsTo("DELETE", "/api/account").isEmpty())
        // A refused deletion keeps the session.
        host.tapAt("Konto löschen")
        host.tapAt("Löschen")
        host.tapAt("Ja, löschen")
        host.waitUntil("refused") { backend.callsTo("DELETE", "/api/account").size == 1 }
        // After the 500 reply, Settings is still shown and the stored token is unchanged.
        host.waitFor("Konto löschen")
        assertEquals("tok-1", AppPrefs.loadAuth(app)?.first)
        ok = true
        host.tapAt("Konto löschen")
        host.tapAt("Löschen")
        host.tapAt("Ja, löschen")
        // A successful deletion clears the session and returns to the welcome screen.
        host.waitFor("Mit Google anmelden")
        assertEquals(null, AppPrefs.loadAuth(app))
    }
}
