package me.quavovia.app.ui.screens

import androidx.compose.runtime.MutableState
import me.quavovia.app.data.BackendClient

// Saves the toggled flag, then reloads the prefs from the backend so the screen shows the stored state.
internal suspend fun setUserPrefsAndReload(
    tk: String,
    newVal: Boolean,
    prefs: MutableState<BackendClient.UserPrefs>,
) {
    // Only the flag is sent; the other preference parameters keep their defaults.
    BackendClient.setUserPrefs(tk, enrichOnSync = newVal)
    // Runs after the save finishes; if the reload fails, prefs keeps its old value.
    val reloaded = BackendClient.getUserPrefs(tk)
    prefs.value = reloaded ?: return
}
