package me.quavovia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import me.quavovia.app.billing.PlayBillingService
import me.quavovia.app.data.PendingNav
import me.quavovia.app.data.SavesRepository
import me.quavovia.app.data.UrlParser
import me.quavovia.app.nav.AppRoot
import me.quavovia.app.playback.PlaybackController
import me.quavovia.app.ui.theme.QuavoViaTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlaybackController.init(this)
        PlayBillingService.start(this)
        setContent { QuavoViaTheme { AppRoot() } }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        PlaybackController.release()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            // A link shared from another app becomes a save; a duplicate is refused by saveUrl.
            Intent.ACTION_SEND -> {
                val url = UrlParser.extractFirstUrl(intent.getStringExtra(Intent.EXTRA_TEXT)) ?: return
                SavesRepository.get(this).saveUrl(url)
            }
            // Play link https://app.example/play/<userId>/<token>, the token being the name of the
            // episode's audio file without ".mp3".
            Intent.ACTION_VIEW -> {
                val segments = intent.data?.pathSegments ?: return
                if (segments.size == 3 && segments[0] == "play") {
                    PendingNav.requestPlayEpisode(segments[1], segments[2])
                }
            }
        }
    }
}
