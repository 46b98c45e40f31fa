package me.quavovia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.PendingNav
import me.quavovia.app.data.SavesRepository
import me.quavovia.app.playback.PlaybackController
import me.quavovia.app.playback.QuavoviaPlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Runs [block] with the app hosted as on a device: the composition's effects resume on its own
 * thread (Android's main thread there), not on the thread where a backend call finished.
 */
@OptIn(ExperimentalTestApi::class)
fun runAppTest(block: ComposeUiTest.(AppHost) -> Unit) = runComposeUiTest { block(AppHost(this)) }

/**
 * Does the host's part that Android does on a device: starts the playback service and
 * MainActivity in Robolectric, delivers intents, renders the activity's Compose content headless
 * and passes on taps, typing and system back. The start example and the tests drive the app
 * through it.
 */
@OptIn(ExperimentalTestApi::class)
class AppHost(val ui: ComposeUiTest) {
    private val shown = mutableStateOf<MainActivity?>(null)
    private var shownOnce = false
    private var toastsSeen = 0
    lateinit var activityController: ActivityController<MainActivity>
    var serviceController: ServiceController<QuavoviaPlaybackService>? = null
    val activity: MainActivity get() = activityController.get()

    /** A new process: the app's singletons start empty, then the service and the activity start. */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        resetSingleton(AuthRepository::class.java)
        resetSingleton(SavesRepository::class.java)
        PendingNav.clearPlayEpisode()
        PlaybackController.release()
        serviceController = Robolectric.buildService(QuavoviaPlaybackService::class.java).create()
        activityController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shown.value = activityController.get()
        if (!shownOnce) {
            shownOnce = true
            // Compose runs effects on the AWT event thread; Android code there (Toast) needs a Looper.
            SwingUtilities.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
            ui.setContent { shown.value?.let { a -> key(a) { a.content?.invoke() } } }
        }
        settle()
    }

    /** The app is closed (activity and service destroyed) and started again. */
    fun restart() {
        stop()
        start()
    }

    fun stop() {
        activityController.pause().stop().destroy()
        serviceController?.destroy()
        serviceController = null
    }

    /** A new intent to the running activity, as Android delivers a share or a link to it. */
    fun deliver(intent: Intent) {
        activityController.newIntent(intent)
        settle()
    }

    /**
     * A tap on a text or an icon's description; a text below the visible part is scrolled to first.
     * As on a device, a dialog or menu on top takes the tap alone: there the node's click runs.
     */
    fun tap(text: String) {
        val named = hasText(text) or hasContentDescription(text)
        val onTop = ui.onAllNodes(named and hasClickAction() and hasAnyAncestor(isDialog() or isPopup()))
        if (onTop.fetchSemanticsNodes().isNotEmpty()) {
            onTop.onFirst().performSemanticsAction(SemanticsActions.OnClick)
        } else {
            val node = ui.onAllNodes(named).onFirst()
            runCatching { node.performScrollTo() }
            node.performClick()
        }
        settle()
    }

    /** A tap on the [index]th switch on the screen. */
    fun toggle(index: Int) {
        ui.onAllNodes(isToggleable())[index].apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    fun longPress(text: String) {
        ui.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performTouchInput { longClick() }
        settle()
    }

    /** Types into the [index]th text field on the screen. */
    fun type(index: Int, text: String) {
        ui.onAllNodes(hasSetTextAction())[index].performTextInput(text)
        settle()
    }

    fun back() {
        activity.onBackPressed()
        settle()
    }

    fun waitFor(text: String, timeoutMillis: Long = 10_000) {
        ui.waitUntil("\"$text\" shown", timeoutMillis) { text in screenText() }
    }

    fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        ui.waitUntil(what, timeoutMillis) { condition() }
    }

    fun settle() {
        ShadowLooper.idleMainLooper()
        ui.waitForIdle()
    }

    /** Every text and text field content on the screen, dialogs included. */
    fun texts(): List<String> =
        ui.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

    fun screenText(): String = texts().joinToString("\n")

    /**
     * A PNG of the screen and the texts on it, taken again while the screen changed between the
     * two, so that both show the same state.
     */
    fun snapshot(file: File): List<String> {
        var onScreen = emptyList<String>()
        repeat(10) {
            settle()
            onScreen = texts()
            screenshot(file)
            if (texts() == onScreen) return onScreen
        }
        return onScreen
    }

    /** What the app handed to Android since the last call, a line each: its toasts and the activities it started. */
    fun handedOver(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val toasts = shadowOf(app).shownToasts
        val out = toasts.drop(toastsSeen).map { "toast: " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text") }
        toastsSeen = toasts.size
        return out + generateSequence { shadowOf(app).nextStartedActivity }.map { started ->
            val shared = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            "started: " + listOfNotNull(started.action, started.dataString, shared?.action, shared?.getStringExtra(Intent.EXTRA_TEXT))
                .joinToString(" ").replace("\n", "\\n")
        }
    }

    /** A PNG of the screen; dialogs and menus are drawn over it where they sit. */
    fun screenshot(file: File) {
        val roots = ui.onAllNodes(isRoot())
        val nodes = roots.fetchSemanticsNodes()
        val base = roots[0].captureToImage().toAwtImage()
        val out = BufferedImage(base.width, base.height, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.drawImage(base, 0, 0, null)
        for (i in 1 until nodes.size) {
            val at: Offset = nodes[i].positionInWindow
            g.drawImage(roots[i].captureToImage().toAwtImage(), at.x.toInt(), at.y.toInt(), null)
        }
        g.dispose()
        file.parentFile?.mkdirs()
        ImageIO.write(out, "png", file)
    }

    companion object {
        fun shareIntent(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

        fun viewIntent(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

        private fun resetSingleton(type: Class<*>) {
            type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }
}
