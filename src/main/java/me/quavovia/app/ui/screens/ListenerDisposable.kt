package me.quavovia.app.ui.screens

import androidx.media3.session.MediaController

/** Disposable effect result that removes the player listener on dispose. */
internal class ListenerDisposable(
    private val controller: MediaController,
    private val listener: EpisodePlayerListener,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * This must be the same instance that was added, or the controller keeps updating state after
     * disposal.
     */
    override fun dispose() {
        controller.removeListener(listener)
    }
}
