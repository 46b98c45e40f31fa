/*
 * Runs the key check as a suspend function value: it marks validation as running, clears the old
 * error, sends the trimmed key to the backend, then either closes the dialog with a toast or shows
 * the returned error.
 */
package me.quavovia.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.quavovia.app.data.BackendClient

/** Validates and stores the entered OpenAI key, closing the dialog on success. */
internal class ConnectKeyAction(
    private val tk: String,
    private val context: Context,
    private val keyValidating: MutableState<Boolean>,
    private val keyError: MutableState<String?>,
    private val keyInput: MutableState<String>,
    private val showKeyDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        keyValidating.value = true
        keyError.value = null
        val (passed, errMsg) = BackendClient.setOpenAiKey(tk, keyInput.value.trim())
        // Reset before branching, so the progress label ends on both success and failure.
        keyValidating.value = false
        if (passed) {
            showKeyDialog.value = false
            Toast.makeText(context, "Pro Connect bereit \u2713", Toast.LENGTH_SHORT).show()
        } else {
            keyError.value = errMsg
        }
    }
}
