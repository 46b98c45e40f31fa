// Stand-in for androidx.activity.compose (Jetpack Compose for Android, not served here): setContent
// keeps the content for the host to render, with LocalContext provided, and BackHandler registers
// with the activity's back dispatch.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { OnBackPressedCallback(enabled) { currentOnBack() } }
    SideEffect { callback.isEnabled = enabled }
    val activity = LocalContext.current as? ComponentActivity
    DisposableEffect(activity) {
        activity?.addBackCallback(callback)
        onDispose { activity?.removeBackCallback(callback) }
    }
}
