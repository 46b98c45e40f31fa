/*
 * Builds one lazy-list row by casting the item at the given index to an episode and rendering an
 * EpisodeCard. The card's play, details and delete callbacks all capture that episode.
 */
package me.quavovia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.quavovia.app.data.BackendClient

/**
 * Content of one row of the episode list in [PlayerScreen].
 */
internal class EpisodeItemContent(
    private val items: List<*>,
    private val onPlayEpisode: (BackendClient.Episode) -> Unit,
    private val onShowDetails: (BackendClient.Episode) -> Unit,
    private val pendingDelete: MutableState<BackendClient.Episode?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not an episode.
        val ep = items[index] as BackendClient.Episode
        // Delete only marks the episode as pending, so confirmation is left to the caller.
        EpisodeCard(ep = ep, onPlay = {
            onPlayEpisode(ep)
        }, onShowDetails = {
            onShowDetails(ep)
        }, onDelete = {
            setPendingDelete(pendingDelete, ep)
        })
    }
}
