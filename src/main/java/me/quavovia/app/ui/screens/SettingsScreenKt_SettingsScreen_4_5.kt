package me.quavovia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.quavovia.app.R
import me.quavovia.app.data.AuthRepository

/**
 * Account section of the settings screen: subscription and legal rows, then sign-out and account
 * deletion, each behind confirmation dialogs.
 */
private class SettingsScreenKt_SettingsScreen_4_5(
    private val onShowPricing: () -> Unit,
    private val signedIn: AuthRepository.AuthState.SignedIn?,
    private val auth: AuthRepository
) {
    @Composable
    fun invoke() {
        // Each flag is remembered across recompositions, and each dialog below is shown only while
        // its flag is true.
        var showSignOutConfirm by remember { mutableStateOf(false) }
        var showDeleteConfirm by remember { mutableStateOf(false) }
        var showAuthWall by remember { mutableStateOf(false) }
        var deleting by remember { mutableStateOf(false) }
        // Work launched here is cancelled if this content leaves composition.
        val scope = rememberCoroutineScope()
        ManageSubscriptionRow(onClick = onShowPricing)
        LegalLinkRow(label = stringResource(R.string.account_legal_privacy), url = "https://app.example/privacy")
        LegalLinkRow(label = stringResource(R.string.account_legal_terms), url = "https://app.example/terms")
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().clip(RoundedCornerShape(0.dp)).clickable(enabled = signedIn != null) {
                showSignOutConfirm = true
            }.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(28.dp))
            androidx.compose.material3.Text(text = "Abmelden", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFB05050), modifier = androidx.compose.ui.Modifier.weight(1f))
        }
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().clip(RoundedCornerShape(0.dp)).clickable(enabled = signedIn != null && !deleting) {
                showDeleteConfirm = true
            }.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(28.dp))
            // The label switches while `deleting` is true, so the user sees that the request is
            // still running.
            androidx.compose.material3.Text(
                text = stringResource(if (deleting) R.string.account_deleting_label else R.string.account_delete_label),
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFFB05050),
                modifier = androidx.compose.ui.Modifier.weight(1f)
            )
        }
        if (showSignOutConfirm) {
            androidx.compose.material3.AlertDialog(
                onDismissRequest = {
                    showSignOutConfirm = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        showSignOutConfirm = false
                        auth.signOut()
                    }) { androidx.compose.material3.Text("Abmelden", color = Color(0xFFFF7070)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showSignOutConfirm = false
                    }) { androidx.compose.material3.Text("Abbrechen") }
                },
                title = { androidx.compose.material3.Text("Wirklich abmelden?") },
                text = { androidx.compose.material3.Text("Lokale Episoden bleiben bis zu 7 Tage erhalten — bei Re-Login ladet die App sie wieder vom Backend.") }
            )
        }
        // Deletion takes two confirmations: confirming here only opens the final dialog, and
        // nothing is deleted yet.
        if (showDeleteConfirm) {
            androidx.compose.material3.AlertDialog(
                onDismissRequest = {
                    showDeleteConfirm = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        showDeleteConfirm = false
                        showAuthWall = true
                    }) { androidx.compose.material3.Text("Löschen", color = Color(0xFFFF7070)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showDeleteConfirm = false
                    }) { androidx.compose.material3.Text("Abbrechen") }
                },
                title = { androidx.compose.material3.Text("Konto wirklich löschen?") },
                text = { androidx.compose.material3.Text("Alle deine Episoden + Transkripte werden unwiderruflich gelöscht.") }
            )
        }
        // Only the confirm button of this final dialog calls `deleteAccount`; dismissing at any
        // step leaves the account untouched.
        if (showAuthWall) {
            androidx.compose.material3.AlertDialog(
                onDismissRequest = {
                    showAuthWall = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        showAuthWall = false
                        scope.launch {
                            // Set before the suspend call so the delete row is disabled for the
                            // whole request.
                            deleting = true
                            // Any exception from the call is caught and discarded, so execution
                            // always reaches the reset below.
                            runCatching {
                                auth.deleteAccount()
                            }
                            deleting = false
                        }
                    }) { androidx.compose.material3.Text("Ja, löschen", color = Color(0xFFFF7070)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showAuthWall = false
                    }) { androidx.compose.material3.Text("Abbrechen") }
                },
                title = { androidx.compose.material3.Text("Letzte Bestaetigung") },
                text = { androidx.compose.material3.Text("Konto wirklich unwiderruflich loeschen?") }
            )
        }
    }
}
