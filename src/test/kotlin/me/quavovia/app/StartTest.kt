package me.quavovia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import org.junit.After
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
    fun newInstallShowsWelcome() = runComposeUiTest {
        val host = AppHost(this)
        host.start()
        host.waitFor("Mit Google anmelden")
        assertTrue(host.screenText().contains("Deine Saves. Dein Podcast."))
    }

    @Test
    fun savedSessionOpensLibrary() = runComposeUiTest {
        val app = RuntimeEnvironment.getApplication()
        AppPrefs.saveAuth(app, "tok-1", AuthRepository.User("u1", "ada@example.com", "Ada", null))
        AppPrefs.markOnboardingDone(app)
        val host = AppHost(this)
        host.start()
        host.waitFor("Deine Library ist noch leer")
    }
}
