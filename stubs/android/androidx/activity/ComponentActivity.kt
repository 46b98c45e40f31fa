// Stand-in for androidx.activity's ComponentActivity (Jetpack, Android-only, not served here): an
// Activity that keeps the Compose content given to setContent, for the host to render, and
// dispatches system back to the BackHandlers of that content.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** The content handed to setContent, with LocalContext provided; the host renders it. */
    var content: (@Composable () -> Unit)? = null

    private val backCallbacks = mutableListOf<OnBackPressedCallback>()

    fun addBackCallback(callback: OnBackPressedCallback) {
        synchronized(backCallbacks) { backCallbacks.add(callback) }
    }

    fun removeBackCallback(callback: OnBackPressedCallback) {
        synchronized(backCallbacks) { backCallbacks.remove(callback) }
    }

    /** The latest enabled callback handles back; with none enabled the activity does. */
    override fun onBackPressed() {
        val callback = synchronized(backCallbacks) { backCallbacks.lastOrNull { it.isEnabled } }
        if (callback != null) callback.handleOnBackPressed() else super.onBackPressed()
    }
}

class OnBackPressedCallback(@Volatile var isEnabled: Boolean, private val onBack: () -> Unit) {
    fun handleOnBackPressed() = onBack()
}
