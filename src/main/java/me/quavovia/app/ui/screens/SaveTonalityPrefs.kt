package me.quavovia.app.ui.screens

import me.quavovia.app.data.BackendClient

/**
 * Passes the token and tonality to the backend unchanged.
 */
private suspend fun saveTonalityPrefs(token: String, tonality: String) {
    BackendClient.setUserPrefs(token = token, tonality = tonality)
}
