/*
 * Requests a new episode for the given language, first clearing any earlier error and showing a
 * queued stage. The backend outcome then either stores the new job id or records the failure
 * message.
 */
package me.quavovia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.BackendClient

/**
 * Starts generating a new episode from [PlayerScreen].
 */
internal class GenerateEpisodeAction(
    private val tk: String,
    private val lang: String,
    private val context: Context,
    private val lastError: MutableState<String?>,
    private val jobStage: MutableState<String?>,
    private val activeJobId: MutableState<String?>
) {
    public suspend fun run() {
        // Resetting before the request keeps a stale error from showing while the new job is
        // queued.
        setLastError(lastError, null)
        setJobStage(jobStage, "In der Warteschlange…")
        when (val outcome = BackendClient.generateEpisode(tk, lang, null)) {
            is BackendClient.GenerateJobOutcome.Enqueued -> {
                // The job id is saved through AppPrefs as well as in the in-memory state.
                AppPrefs.setActiveJobId(context, outcome.jobId)
                setActiveJobId(activeJobId, outcome.jobId)
            }
            is BackendClient.GenerateJobOutcome.Failure -> {
                setLastError(lastError, outcome.message)
            }
        }
    }
}
