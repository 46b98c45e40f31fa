/*
 * Runs the signed-out start: email or Google sign-in and registration, the onboarding steps that
 * follow, and adoption of links shared before sign-in. Each test starts with no session, and
 * successful auth routes answer with signedIn, which carries token tok-1. Assertions read the
 * request bodies the app sent, the session stored in AppPrefs and the texts on screen.
 */
package me.quavovia.app

import androidx.compose.ui.test.ExperimentalTestApi
import java.util.Base64
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.SavesRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 4: Welcome screen, sign-in, adoption after it and onboarding. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private val backend = TestBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One reply reused by each auth route that should succeed.
     */
    private val signedIn = TestBackend.json(200, """{"token":"tok-1","userId":"u1","email":"ada@example.com"}""")

    @Before fun setUp() = backend.start()

    @After fun tearDown() {
        backend.stop()
        // Some tests set this property; clearing it keeps it from reaching the next test's Google
        // sign-in.
        System.clearProperty("quavovia.googleAccount")
    }

    private fun AppHost.signIn(button: String) {
        // The email is typed with spaces around it; the signup assertion expects it without them,
        // so the app trims the address.
        type(0, " ada@example.com ")
        type(1, "geheim123")
        tap(button)
    }

    /**
     * single fails if the app sent no prefs POST or more than one.
     */
    private fun prefsSent() = backend.callsTo("POST", "/api/me/prefs").single().json()

    @Test
    fun registrationPassesOnboardingToLibrary() = runAppTest { host ->
        backend.on("POST", "/api/auth/signup") { signedIn }
        host.start()
        host.signIn("Registrieren")
        host.waitFor("Deine Sprache")
        val sent = backend.callsTo("POST", "/api/auth/signup").single().json()
        assertEquals("ada@example.com", sent.getString("email"))
        assertEquals("geheim123", sent.getString("password"))
        host.tap("Français")
        host.tap("Weiter")
        host.tap("Nova · Weiblich, klar")
        host.tap("Calm · Reflektiert, abendlich")
        host.tap("Weiter")
        host.tap("Los geht's")
        host.waitFor("Deine Library ist noch leer")
        host.waitUntil("prefs sent") { backend.callsTo("POST", "/api/me/prefs").isNotEmpty() }
        // The string comparison also proves that only the three onboarding choices are sent.
        assertEquals("""{"prefLang":"fr","voice":"nova","tonality":"calm"}""", prefsSent().toString())
        assertEquals("fr", AppPrefs.prefLang(app))
        assertEquals("Bearer tok-1", backend.callsTo("POST", "/api/me/prefs").single().auth)
        // After the restart the Library opens directly, so the finished onboarding was stored.
        host.restart()
        host.waitFor("Deine Library ist noch leer")
    }

    @Test
    fun refusedSignInShowsTheError() = runAppTest { host ->
        backend.on("POST", "/api/auth/signin") { c ->
            if (c.json().optString("password").isEmpty()) TestBackend.json(400, """{"error":"E-Mail und Passwort erforderlich"}""")
            else TestBackend.json(401, """{"error":"Falsches Passwort"}""")
        }
        host.start()
        host.tap("Mit Google anmelden")
        host.waitFor("Anmeldung fehlgeschlagen: Kein Google-Konto auf diesem Gerät")
        System.setProperty("quavovia.googleAccount", "grace@example.com")
        host.tap("Mit Google anmelden")
        // With an account set, the Google call reaches no test route and gets the default 404,
        // which is shown as a backend sign-in failure.
        host.waitFor("Anmeldung fehlgeschlagen: Backend-Anmeldung fehlgeschlagen")
        host.type(0, "ada@example.com")
        host.tap("Anmelden")
        // Only the email is filled in, so the route sees an empty password and returns 400; its
        // message follows the prefix.
        host.waitFor("Anmeldung fehlgeschlagen: E-Mail und Passwort erforderlich")
        host.type(1, "falsch")
        host.tap("Anmelden")
        host.waitFor("Anmeldung fehlgeschlagen: Falsches Passwort")
        // None of the failed attempts stored a session.
        assertTrue(AppPrefs.loadAuth(app) == null)
    }

    @Test
    fun googleSignInSendsTheConfiguredAccount() = runAppTest { host ->
        System.setProperty("quavovia.googleAccount", "grace@example.com")
        backend.on("POST", "/api/auth/google") { signedIn }
        host.start()
        host.tap("Mit Google anmelden")
        host.waitFor("Deine Sprache")
        val idToken = backend.callsTo("POST", "/api/auth/google").single().json().getString("idToken")
        // The idToken's second dot-separated part is base64url JSON. Its email must be the
        // configured account and its audience the web client id from the app's resources.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(idToken.split('.')[1])))
        assertEquals("grace@example.com", claims.getString("email"))
        assertEquals(app.getString(R.string.google_web_client_id), claims.getString("aud"))
        assertEquals("tok-1", AppPrefs.loadAuth(app)?.first)
    }

    @Test
    fun linksSharedBeforeSignInAreAdoptedAndSkipKeepsTheDefaults() = runAppTest { host ->
        backend.on("POST", "/api/auth/signin") { signedIn }
        // Enrichment fails until the saves are adopted, however often it runs before: only the
        // refresh after sign-in can enrich the save.
        fun adopted() = backend.callsTo("POST", "/api/saves/").any { it.path.endsWith("/adopt") }
        backend.on("POST", "/api/enrich") {
            if (adopted()) TestBackend.json(200, """{"title":"Ein Artikel","sourceLang":"de"}""") else TestBackend.json(502, "{}")
        }
        host.start()
        host.deliver(AppHost.shareIntent("Lies das https://example.org/a"))
        // Waits until the shared save is no longer pending, meaning an enrichment attempt before
        // sign-in has failed.
        host.waitUntil("enrichment failed") { SavesRepository.get(app).saves.value.singleOrNull()?.pending == false }
        host.signIn("Anmelden")
        host.waitUntil("adopted") { adopted() }
        val adopt = backend.callsTo("POST", "/api/saves/").single { it.path.endsWith("/adopt") }
        // Adoption is posted under this device's id with the new session's token.
        assertEquals("/api/saves/${AppPrefs.deviceId(app)}/adopt", adopt.path)
        assertEquals("Bearer tok-1", adopt.auth)
        // Skipping onboarding still sends the defaults en, echo and trust. After adoption,
        // enrichment succeeds and the save shows its title.
        host.tap("Überspringen")
        host.waitFor("Ein Artikel")
        host.waitUntil("prefs sent") { backend.callsTo("POST", "/api/me/prefs").isNotEmpty() }
        assertEquals("""{"prefLang":"en","voice":"echo","tonality":"trust"}""", prefsSent().toString())
        assertEquals("en", AppPrefs.prefLang(app))
    }
}
