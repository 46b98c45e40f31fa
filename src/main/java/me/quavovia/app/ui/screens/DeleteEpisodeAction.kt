/*
 * Asks the backend to delete one episode. Only on success does it drop that episode from the
 * shared episode list state, and either way it shows a short toast with the result.
 */
package me.quavovia.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import me.quavovia.app.data.BackendClient

/**
 * Deletes an episode after the confirmation in [PlayerScreen].
 */
internal class DeleteEpisodeAction(
    private val tk: String,
    private val ep: BackendClient.Episode,
    private val context: Context,
    private val episodes: MutableState<List<BackendClient.Episode>>
) {
    public suspend fun run() {
        val ok = BackendClient.deleteEpisode(tk, ep.episodeId)
        if (ok) {
            // Filters by episodeId rather than object identity, so every entry carrying that id is
            // removed.
            setEpisodes(episodes, getEpisodes(episodes).filter { it.episodeId != ep.episodeId })
            Toast.makeText(context, "Episode gelöscht", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Löschen fehlgeschlagen", Toast.LENGTH_SHORT).show()
        }
    }
}
