/*
 * A three-page onboarding flow in Jetpack Compose: choosing a language, choosing a voice and a
 * tonality, then a page of sharing steps. OnboardingScreen holds the page index and the three
 * selections as remembered state. It passes them down to the page composables and gets changes
 * back through callbacks. Both the skip button and the last page's main button call complete.
 * complete saves the language locally, sends the choices to the backend only when a signed-in
 * token exists, marks onboarding done and calls onDone. PickRow, StepRow, IconBadge and PageDots
 * are the small visual pieces the pages are built from.
 */
package me.quavovia.app.ui.screens

import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import me.quavovia.app.R
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.BackendClient
import me.quavovia.app.ui.components.LogoMark
import me.quavovia.app.ui.theme.LocalTokens
import me.quavovia.app.ui.theme.QuavoViaTokens

/**
 * Sets both the number of dots and the page index at which the main button finishes. The when in
 * OnboardingScreen only handles pages 0 and 1 and sends every other index to SharePage, so raising
 * this without adding a branch would show SharePage on every added page.
 */
private const val TOTAL_PAGES = 3

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    val repository = remember(context) { AuthRepository.get(context) }
    val scope = rememberCoroutineScope()

    // All four values use remember rather than rememberSaveable, so they last only as long as this
    // composition does.
    var page by remember { mutableIntStateOf(0) }
    // lang starts from AppPrefs.effectiveLang, while voice and tonality start from fixed codes.
    // Those codes must match entries in VoicePage's lists, or no row shows as selected until the
    // user picks one.
    var lang by remember { mutableStateOf(AppPrefs.effectiveLang(context)) }
    var voice by remember { mutableStateOf("echo") }
    var tonality by remember { mutableStateOf("trust") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .padding(24.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PageDots(selected = page, count = TOTAL_PAGES, activeColor = tokens.accent, inactiveColor = tokens.border)
            // Skip passes the current selections, including untouched defaults. Skipping on page 0
            // therefore still stores lang and, when signed in, sends the echo and trust defaults
            // to the backend.
            TextButton(onClick = { complete(context, repository, scope, onDone, lang, voice, tonality) }) {
                Text(stringResource(R.string.onb_skip), color = tokens.textMuted, style = MaterialTheme.typography.labelMedium)
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when (page) {
                0 -> LanguagePage(selected = lang, onSelect = { lang = it })
                1 -> VoicePage(
                    voice = voice, tonality = tonality,
                    onVoice = { voice = it }, onTonality = { tonality = it },
                )
                else -> SharePage()
            }
        }
        Spacer(Modifier.height(16.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(tokens.accent)
                .clickable {
                    // With TOTAL_PAGES 3, a tap on page 0 or 1 moves to page 1 or 2. On page 2 the
                    // test 2 < 2 fails and complete runs instead. The label below uses the same
                    // test, so it shows the finish text exactly when a tap would finish.
                    if (page < TOTAL_PAGES - 1) page += 1
                    else complete(context, repository, scope, onDone, lang, voice, tonality)
                }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (page < TOTAL_PAGES - 1) stringResource(R.string.onb_next) else stringResource(R.string.onb_finish),
                color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** Stores the chosen language, pushes the choices to the backend when signed in, and finishes onboarding. */
private fun complete(
    context: Context,
    repository: AuthRepository,
    scope: CoroutineScope,
    onDone: () -> Unit,
    lang: String,
    voice: String,
    tonality: String,
) {
    // The language is written locally whether or not anyone is signed in. Voice and tonality are
    // only ever sent to the backend, so a user who is not signed in keeps none of them here.
    AppPrefs.setPrefLang(context, lang)
    // Reads the auth state once, at the moment of the call. Any state other than SignedIn yields a
    // null token, and the backend call is skipped.
    val token = (repository.state.value as? AuthRepository.AuthState.SignedIn)?.token
    if (token != null) {
        // The request is launched and not awaited. Onboarding is marked done and onDone runs right
        // away, whatever the call returns. NonCancellable: this screen, and with it the scope,
        // leaves the composition right after onDone, and the request still has to go out.
        scope.launch(NonCancellable) {
            BackendClient.setUserPrefs(token, tonality = tonality, voice = voice, prefLang = lang)
        }
    }
    // The done flag is written before onDone runs, so any code reached through onDone already
    // finds onboarding marked complete.
    AppPrefs.markOnboardingDone(context)
    onDone()
}

@Composable
private fun LanguagePage(selected: String, onSelect: (String) -> Unit) {
    val tokens = LocalTokens.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(Icons.Outlined.Language, tokens.accent)
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.onb_lang_title), color = tokens.text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.onb_lang_body), color = tokens.textMuted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each entry is destructured into a code and a display label. Only the code is
            // compared with selected, so a starting language whose code is not in SUPPORTED_LANGS
            // leaves every row unchecked.
            AppPrefs.SUPPORTED_LANGS.forEach { (code, label) ->
                val isSelected = code == selected
                // Same layout and selection styling as PickRow, except for slightly larger padding
                // (16 by 14 instead of 14 by 12).
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) tokens.surface else Color.Transparent)
                        .border(1.dp, if (isSelected) tokens.accent else tokens.border, RoundedCornerShape(12.dp))
                        .clickable { onSelect(code) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = tokens.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    if (isSelected) Text("✓", color = tokens.accent, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

@Composable
private fun VoicePage(voice: String, tonality: String, onVoice: (String) -> Unit, onTonality: (String) -> Unit) {
    val tokens = LocalTokens.current
    // In each pair the first string is the code stored in state and sent to the backend; the
    // second is the label shown. The labels are fixed literals, not string resources, so they do
    // not follow the chosen language.
    val voices = listOf("echo" to "Echo · Männlich, warm", "nova" to "Nova · Weiblich, klar")
    val tonalities = listOf("trust" to "Trust · Ruhig, autoritativ", "energy" to "Energy · Lebhaft, motivierend", "calm" to "Calm · Reflektiert, abendlich")
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(Icons.Outlined.Headphones, tokens.accent)
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.onb_voice_title), color = tokens.text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.onb_voice_body), color = tokens.textMuted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.onb_voice_section_voice), color = tokens.textMuted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A row counts as selected by plain string equality between its code and the current
            // voice. Tapping it reports the code upward, and the parent's state change redraws the
            // check mark.
            voices.forEach { (code, label) ->
                PickRow(label = label, selected = code == voice) { onVoice(code) }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.onb_voice_section_style), color = tokens.textMuted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Works the same way as the voice list, but writes through onTonality, so the two
            // selections stay independent.
            tonalities.forEach { (code, label) ->
                PickRow(label = label, selected = code == tonality) { onTonality(code) }
            }
        }
    }
}

@Composable
private fun SharePage() {
    val tokens = LocalTokens.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(Icons.Outlined.Share, tokens.accent)
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.onb_share_title), color = tokens.text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(16.dp))
        // The step numbers are literal strings, and each step's text comes from its own resource.
        StepRow("1.", stringResource(R.string.onb_share_step1), tokens)
        Spacer(Modifier.height(10.dp))
        StepRow("2.", stringResource(R.string.onb_share_step2), tokens)
        Spacer(Modifier.height(10.dp))
        StepRow("3.", stringResource(R.string.onb_share_step3), tokens)
        Spacer(Modifier.height(28.dp))
        Box(
            Modifier.size(width = 100.dp, height = 120.dp).clip(RoundedCornerShape(14.dp))
                .background(tokens.surface).padding(20.dp),
            contentAlignment = Alignment.Center,
        ) { LogoMark(size = 70.dp, color = tokens.accent) }
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.onb_share_footer), color = tokens.accent, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun PickRow(label: String, selected: Boolean, onClick: () -> Unit) {
    val tokens = LocalTokens.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) tokens.surface else Color.Transparent)
            .border(1.dp, if (selected) tokens.accent else tokens.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the free width, which keeps the check mark at the row's
        // right edge.
        Text(label, color = tokens.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (selected) Text("✓", color = tokens.accent, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun StepRow(num: String, text: String, tokens: QuavoViaTokens) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Top alignment keeps the number next to the first line when the step text wraps.
        Text(num, color = tokens.accent, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        Text(text, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun IconBadge(vector: ImageVector, color: Color) {
    Box(
        modifier = Modifier.size(72.dp).clip(CircleShape).background(color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) { Icon(vector, null, tint = color, modifier = Modifier.size(34.dp)) }
}

@Composable
private fun PageDots(selected: Int, count: Int, activeColor: Color, inactiveColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // repeat runs the block once per index from 0 to count minus 1; a selected value outside
        // that range leaves every dot drawn inactive.
        repeat(count) { i ->
            Box(
                modifier = Modifier
                    .padding(end = if (i == count - 1) 0.dp else 6.dp)
                    .height(8.dp)
                    .width(if (i == selected) 22.dp else 8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (i == selected) activeColor else inactiveColor),
            )
        }
    }
}
