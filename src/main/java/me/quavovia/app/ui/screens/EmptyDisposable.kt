package me.quavovia.app.ui.screens

/** No-op disposable effect result. */
internal class EmptyDisposable : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Used when no listener was registered, so there is nothing to remove.
     */
    override fun dispose() = Unit
}
