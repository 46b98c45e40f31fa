package me.quavovia.app

import androidx.compose.ui.test.ExperimentalTestApi
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example: the host's part, and no more. Run it with the backend replacement up (see
 * README), e.g.
 *
 *   mvn test -Dtest=StartExample -Dquavovia.backendUrl=http://127.0.0.1:8787 \
 *     -Dexample.steps="type:0=ada@example.com | type:1=geheim123 | tap:Registrieren | wait:Weiter"
 *
 * It launches MainActivity in Robolectric (with -Dexample.share=<text> as a shared text, or
 * -Dexample.link=<url> as an opened link), renders its content headless and runs the steps,
 * separated by "|": tap:<text>, longpress:<text>, type:<n>=<text> (into the nth text field),
 * switch:<n> (the nth switch), back, wait:<text>, share:<text>, link:<url>, restart (the app
 * closed and opened again). After the start and after each step it writes target/screens/NN.png,
 * prints the texts on that screen and what the app handed to Android since (toasts, started
 * activities).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() = runAppTest { host ->
        val out = File(System.getProperty("screens.out", "target/screens"))
        val share = System.getProperty("example.share")
        val link = System.getProperty("example.link")
        host.start(
            when {
                share != null -> AppHost.shareIntent(share)
                link != null -> AppHost.viewIntent(link)
                else -> android.content.Intent(android.content.Intent.ACTION_MAIN)
            }
        )
        val steps = System.getProperty("example.steps").orEmpty().split("|").map { it.trim() }.filter { it.isNotEmpty() }
        report(host, out, 0, "start")
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "tap" -> host.tap(arg)
                "longpress" -> host.longPress(arg)
                "type" -> host.type(arg.substringBefore('=').toInt(), arg.substringAfter('='))
                "switch" -> host.toggle(arg.toInt())
                "back" -> host.back()
                "wait" -> host.waitFor(arg, 30_000)
                "share" -> host.deliver(AppHost.shareIntent(arg))
                "link" -> host.deliver(AppHost.viewIntent(arg))
                "restart" -> host.restart()
                else -> error("unknown step: $step")
            }
            report(host, out, i + 1, step)
        }
        host.stop()
    }

    private fun report(host: AppHost, out: File, n: Int, step: String) {
        val png = File(out, "%02d.png".format(n))
        val texts = host.snapshot(png)
        println("== $n: $step -> $png")
        texts.forEach { println("   $it") }
        host.handedOver().forEach { println("   > $it") }
    }
}
