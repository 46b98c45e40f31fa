/*
 * Checks the playback service's lifecycle through PlaybackController. After start, the controller
 * reaches the service's session and plays. Removing the task pauses, clears the item and stops the
 * service. Once the service is destroyed, the controller no longer drives a player.
 */
package me.quavovia.app

import androidx.compose.ui.test.ExperimentalTestApi
import me.quavovia.app.data.BackendClient
import me.quavovia.app.playback.PlaybackController
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val backend = TestBackend()

    @Before fun setUp() = backend.start()

    @After fun tearDown() = backend.stop()

    @Test
    fun sessionOnCreateTaskRemovedPausesAndClearsDestroyReleases() = runAppTest { host ->
        host.start()
        // The app's controller reaches the session the service built on create.
        val ctl = PlaybackController.controller.value!!
        val ep = BackendClient.Episode("e1", "KW 1", "http://a/audio/t1.mp3", 60, null, null, 0)
        PlaybackController.playEpisode(ep)
        assertTrue(ctl.isPlaying)
        val service = host.serviceController!!
        // onTaskRemoved is what Android calls when the app's task is removed from recents.
        service.get().onTaskRemoved(null)
        assertFalse(ctl.isPlaying)
        assertNull(ctl.currentMediaItem)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        PlaybackController.playEpisode(ep)
        service.destroy()
        // Cleared so that AppHost.stop does not destroy the service a second time.
        host.serviceController = null
        // Released: the controller is cut off from the session and its player.
        assertNull(ctl.currentMediaItem)
        PlaybackController.playEpisode(ep)
        assertFalse(ctl.isPlaying)
    }
}
