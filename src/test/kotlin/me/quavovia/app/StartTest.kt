/*
 * Checks where the app lands on launch: the welcome screen for a new install, and the Library for
 * a stored session with onboarding done. It also checks how back walks out of nested screens until
 * the activity finishes.
 */
package me.quavovia.app

import androidx.compose.ui.test.ExperimentalTestApi
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val backend = TestBackend()

    @Before fun setUp() = backend.start()

    @After fun tearDown() = backend.stop()

    @Test
    fun newInstallShowsWelcome() = runAppTest { host ->
        host.start()
        host.waitFor("Mit Google anmelden")
        assertTrue(host.screenText().contains("Deine Saves. Dein Podcast."))
    }

    @Test
    fun savedSessionOpensLibrary() = runAppTest { host ->
        val app = RuntimeEnvironment.getApplication()
        AppPrefs.saveAuth(app, "tok-1", AuthRepository.User("u1", "ada@example.com", "Ada", null))
        AppPrefs.markOnboardingDone(app)
        host.start()
        host.waitFor("Deine Library ist noch leer")
    }

    @Test
    fun backClosesTheInnermostScreenThenLeavesTheRootToTheActivity() = runAppTest { host ->
        val trialEnd = System.currentTimeMillis() + 3 * 86_400_000L
        // Sets a trial end three days ahead. The replace inserts trialEndsAtMillis before the tier
        // key, keeping the JSON valid.
        backend.on("GET", "/api/me/prefs") { TestBackend.json(200, TestBackend.PREFS.replace("\"tier\"", "\"trialEndsAtMillis\":$trialEnd,\"tier\"")) }
        backend.on("GET", "/api/saves/") {
            TestBackend.json(200, """{"saves":[{"id":"s1","url":"https://example.org/a","source":"Web","savedAtMillis":1,"urlDomain":"example.org","enrichedTitle":"Ein Artikel"}]}""")
        }
        val app = RuntimeEnvironment.getApplication()
        AppPrefs.saveAuth(app, "tok-1", AuthRepository.User("u1", "ada@example.com", "Ada", null))
        AppPrefs.markOnboardingDone(app)
        host.start()
        host.waitFor("Ein Artikel")
        host.tap("Ein Artikel")
        host.waitFor("Original öffnen")
        host.tap("Tarif wählen")
        host.waitFor("Tarife & Subscription")

        // Each back press closes one layer: first pricing, then the save's details, leaving the
        // Library with its search field. Only a back press at that root lets the activity finish.
        host.back()
        assertFalse("Tarife & Subscription" in host.screenText())
        assertTrue("Original öffnen" in host.screenText())
        host.back()
        assertTrue("Suchen…" in host.screenText())
        assertFalse(host.activity.isFinishing)
        host.back()
        assertTrue(host.activity.isFinishing)
    }
}
