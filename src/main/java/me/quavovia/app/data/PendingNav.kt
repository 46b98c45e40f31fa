/*
 * Holds at most one pending play-episode request in a StateFlow: requestPlayEpisode replaces any
 * earlier request, observers read it through playEpisode, and clearPlayEpisode resets it to null.
 */
package me.quavovia.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PendingNav {
    data class PlayEpisodeRequest(val userId: String, val token: String)

    private val _playEpisode = MutableStateFlow<PlayEpisodeRequest?>(null)
    val playEpisode: StateFlow<PlayEpisodeRequest?> = _playEpisode.asStateFlow()

    fun requestPlayEpisode(userId: String, token: String) {
        _playEpisode.value = PlayEpisodeRequest(userId, token)
    }

    fun clearPlayEpisode() { _playEpisode.value = null }
}
