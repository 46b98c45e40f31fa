/*
 * Shows the sign-in screen: a Google button, an e-mail and password form with sign-in and register
 * buttons, and a status line below. Each action runs as a coroutine in the screen's scope and
 * calls onSignedIn only after the repository reports success. While auth.state is InProgress every
 * button is disabled and a spinner shows. An Error state shows its message instead. WelcomeButton
 * and WelcomeField supply the shared button and field styles.
 */
package me.quavovia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.quavovia.app.R
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.ui.components.LogoMark
import me.quavovia.app.ui.theme.LocalTokens

/**
 * Sign-in with Google or with e-mail and password. A successful sign-in changes AuthState, which
 * AppRoot observes; onSignedIn is called as well.
 */
@Composable
fun WelcomeScreen(onSignedIn: () -> Unit) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    val auth = remember(context) { AuthRepository.get(context) }
    // collectAsState recomposes on each state change, which drives both busy and the status area
    // below.
    val state by auth.state.collectAsState()
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Recomputed on each composition, so the buttons re-enable as soon as the state leaves
    // InProgress.
    val busy = state is AuthRepository.AuthState.InProgress

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        LogoMark(size = 72.dp)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.app_name), color = tokens.text, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.welcome_subline), color = tokens.textMuted, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))

        WelcomeButton(stringResource(R.string.welcome_cta_google), filled = true, enabled = !busy) {
            // Credential Manager needs the activity context, which LocalContext is.
            scope.launch {
                auth.signIn(context)
                // Success is checked by reading auth.state after signIn returns, not from a return
                // value.
                if (auth.state.value is AuthRepository.AuthState.SignedIn) onSignedIn()
            }
        }
        Spacer(Modifier.height(24.dp))
        Text("oder mit E-Mail", color = tokens.textMuted, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(12.dp))
        WelcomeField(email, { email = it }, "E-Mail", KeyboardType.Email, secret = false)
        Spacer(Modifier.height(8.dp))
        WelcomeField(password, { password = it }, "Passwort", KeyboardType.Password, secret = true)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) {
                WelcomeButton("Anmelden", filled = false, enabled = !busy) {
                    // Email and password are read at tap time and passed exactly as typed, with no
                    // trimming or checks here.
                    scope.launch { if (auth.signIn(email, password)) onSignedIn() }
                }
            }
            Box(Modifier.weight(1f)) {
                WelcomeButton("Registrieren", filled = false, enabled = !busy) {
                    // Same flow as sign-in, except that signUp supplies the Boolean result.
                    scope.launch { if (auth.signUp(email, password)) onSignedIn() }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Only InProgress and Error produce output. Any other state leaves just the spacers.
        when (val s = state) {
            is AuthRepository.AuthState.InProgress ->
                CircularProgressIndicator(color = tokens.accent, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
            is AuthRepository.AuthState.Error -> Text(
                stringResource(R.string.welcome_sign_in_error, s.message),
                color = Color(0xFFB05050),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            else -> Unit
        }
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.welcome_legal), color = tokens.textMuted, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
    }
}

@Composable
private fun WelcomeButton(label: String, filled: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // filled gives an accent background and border with white text. Otherwise the button uses the
    // surface colour and the normal border. When disabled it keeps its look and only ignores taps.
    val tokens = LocalTokens.current
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (filled) tokens.accent else tokens.surface)
            .border(1.dp, if (filled) tokens.accent else tokens.border, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (filled) Color.White else tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun WelcomeField(value: String, onChange: (String) -> Unit, placeholder: String, type: KeyboardType, secret: Boolean) {
    val tokens = LocalTokens.current
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // PasswordVisualTransformation masks only the display. value and onChange still carry the
        // plain text.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = tokens.text),
            cursorBrush = SolidColor(tokens.accent),
            keyboardOptions = KeyboardOptions(keyboardType = type),
            visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            modifier = Modifier.fillMaxWidth(),
        )
        // The placeholder sits over the empty field, as in the Library's search field.
        if (value.isEmpty()) Text(placeholder, color = tokens.textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}
