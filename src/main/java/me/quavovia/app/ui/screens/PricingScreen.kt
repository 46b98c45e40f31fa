/*
 * Renders a subscription pricing page with a monthly/yearly toggle and four tier cards, starts
 * Google Play purchases, and sends each arriving purchase to the backend for verification.
 * PricingScreen owns all state. The signed-in token drives loading of user prefs and the active
 * subscription. The prefs' effectiveTier picks which card is marked current, and
 * PlayBillingService's product list decides which buy buttons are enabled. TierCard draws each
 * card only from its parameters plus the shared token and coroutine scope. A purchase exposed as
 * pendingPurchase is verified, prefs are refreshed, and the purchase is consumed; for Pro Connect
 * a dialog then collects an OpenAI key for BackendClient.setOpenAiKey.
 */
package me.quavovia.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quavovia.app.billing.PlayBillingService
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.BackendClient
import me.quavovia.app.ui.theme.LocalTokens

/**
 * PricingScreen — Vier Tier-Cards:
 *   Free   ·  Plus                 ·  Pro                  ·  Pro Connect
 *   €0     ·  €6,99/mo / €69/y    ·  €12,99/mo / €129/y   ·  €4,99/mo / €49/y
 *
 * Jede Card durch dieselbe TierCard-Komposable, mit Feature-Liste +
 * CTA + ggf. Subscription-Verwaltung unten.
 *
 * Subscription-Verwaltung: Ein frischer Play-Kauf wird über
 * BackendClient.verifyIapPurchase verifiziert. Bei laufendem Abo zeigt die
 * Card Renewal- bzw. End-Datum + Verwaltungs-Link.
 */
@Composable
fun PricingScreen(onBack: () -> Unit) {
    val tk = LocalTokens.current
    val ctx = LocalContext.current
    // Keyed on the context, so recompositions reuse the same repository lookup and only a
    // different context triggers a new get().
    val auth = remember(ctx) { AuthRepository.get(ctx) }
    val state by auth.state.collectAsState()
    // Null whenever the auth state is not SignedIn; every backend call below is skipped in that
    // case, and the Pro Connect card gets no web link.
    val token = (state as? AuthRepository.AuthState.SignedIn)?.token
    val scope = rememberCoroutineScope()
    // The products list decides availability: a paid card whose product id is not in it shows
    // "Nicht verfügbar" with a disabled button.
    val products by PlayBillingService.products.collectAsState()
    val pendingPurchase by PlayBillingService.pendingPurchase.collectAsState()

    // Stays null until the first load, so tier is null and no card is marked current until
    // getUserPrefs returns.
    var prefs by remember { mutableStateOf<BackendClient.UserPrefs?>(null) }
    var activeSub by remember { mutableStateOf<BackendClient.ActiveSubscription?>(null) }
    // Only the values "month" and "year" are ever compared; anything other than "year" is treated
    // as monthly for prices and billingPeriod.
    var interval by remember { mutableStateOf("month") }
    // True only while setOpenAiKey is running; it disables the Save button so a second submit
    // cannot start in parallel.
    var keyValidating by remember { mutableStateOf(false) }
    var keyInput by remember { mutableStateOf("") }
    var keyError by remember { mutableStateOf<String?>(null) }
    var showKeyDialog by remember { mutableStateOf(false) }

    // Restarts whenever the token changes. On sign-out it returns early without clearing prefs or
    // activeSub, so the previously loaded values stay on screen.
    LaunchedEffect(token) {
        if (token == null) return@LaunchedEffect
        prefs = BackendClient.getUserPrefs(token)
        activeSub = BackendClient.getActiveSubscription(token)
        // Moves the toggle to the subscription's own interval, or back to "month" when there is
        // none. This overrides the user's selection each time the effect runs, so a yearly
        // subscriber opens the page on "Jährlich".
        interval = activeSub?.interval ?: "month"
    }

    // Wenn frisch ein Kauf bestätigt wurde, UI refreshen + ggf. Key-
    // Eingabe für Pro Connect öffnen.
    LaunchedEffect(pendingPurchase) {
        // Runs once per new pendingPurchase value. Without a token it returns before
        // consumePending, so the purchase stays pending. Because the effect is keyed only on
        // pendingPurchase, signing in later does not rerun it by itself.
        val p = pendingPurchase ?: return@LaunchedEffect
        val t = token ?: return@LaunchedEffect
        // Only the first product id of the purchase is verified; a purchase with an empty product
        // list is ignored and not consumed.
        val productId = p.products.firstOrNull() ?: return@LaunchedEffect
        // Passes the platform "google" and the toggle's current interval string ("month" or
        // "year"), and destructures the result into a success flag and a message.
        val (ok, message) = BackendClient.verifyIapPurchase(t, "google", productId, p.purchaseToken, interval)
        // On failure it shows the backend message and still consumes the purchase, so the same
        // failed purchase does not retrigger this effect. Prefs are not refreshed.
        if (!ok) {
            Toast.makeText(ctx, "Verifikation fehlgeschlagen: $message", Toast.LENGTH_LONG).show()
            PlayBillingService.consumePending()
            return@LaunchedEffect
        }
        // Reloads both values so the "Aktiv" labels, the badge and the management section move to
        // the newly bought tier.
        prefs = BackendClient.getUserPrefs(t)
        activeSub = BackendClient.getActiveSubscription(t)
        // Only this product id opens the key dialog. Input and error are reset first so text from
        // an earlier attempt does not reappear.
        if (productId == "quavovia_pro_connect_monthly") {
            keyInput = ""
            keyError = null
            showKeyDialog = true
        } else {
            Toast.makeText(ctx, "Subscription aktiviert ✓", Toast.LENGTH_SHORT).show()
        }
        // Consumed last, after the refresh. This changes the effect key again, and the rerun exits
        // at once because pendingPurchase is then null.
        PlayBillingService.consumePending()
    }

    // Abrechnungszeitraum, mit dem der Play-Kauf gestartet wird
    val billingPeriod = if (interval == "year") "yearly" else "monthly"
    // Compared against "free", "plus", "pro" and "pro_connect". Null or any other value marks no
    // card as current and leaves every paid button enabled if its product is listed.
    val tier = prefs?.effectiveTier

    // A fixed header row sits above a separately scrolling body, so the back button stays
    // reachable while the cards scroll.
    Column(Modifier.fillMaxSize().background(tk.bg)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 40dp circle is the back button's touch target; the ripple is clipped to the circle
            // because clip comes before clickable.
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Zurück", tint = tk.text)
            }
            Text(
                "Tarife & Subscription",
                style = MaterialTheme.typography.bodyLarge,
                color = tk.text,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(start = 8.dp)
            )
        }

        // The Free button is always disabled. A paid button is disabled when its tier is current
        // or its product is missing. Each card gets activeSub only when it is the current tier, so
        // the management block can appear on at most one card. Purchases need the context to be an
        // Activity, otherwise the click does nothing. Only Pro Connect gets a web link, and that
        // link carries the token as a query parameter.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Monatlich / Jährlich Toggle
            IntervalToggle(interval) { interval = it }

            // Free
            TierCard(
                tag = "Free",
                priceMonthly = "€0",
                priceYearly = "€0",
                interval = interval,
                periodLabel = "für immer",
                features = listOf(
                    "50 Bookmarks",
                    "Library, Suche, Übersetzung",
                    "14 Tage Plus-Probe inklusive",
                    "Kein Audio-Podcast nach der Probe"
                ),
                ctaLabel = if (tier == "free") "Aktiv" else "Standardtarif",
                ctaDisabled = true,
                isCurrent = tier == "free",
                highlight = false,
                onPurchase = {},
                activeSub = if (tier == "free") activeSub else null,
                token = token,
                scope = scope
            )

            // Plus
            TierCard(
                tag = "Plus",
                priceMonthly = "€6,99",
                priceYearly = "€69",
                saving = "spare 17 %",
                interval = interval,
                periodLabel = if (interval == "year") "pro Jahr" else "pro Monat",
                features = listOf(
                    "4 Audio-Folgen / Monat · on-demand",
                    "5–15 Min / 1–8 Posts",
                    "Männliche & weibliche Stimme",
                    "Trust-Tonalität"
                ),
                ctaLabel = if (tier == "plus") "Aktiv"
                    else if (products.any { it.productId == "quavovia_plus_monthly" }) "Plus abonnieren"
                    else "Nicht verfügbar",
                ctaDisabled = tier == "plus" || products.none { it.productId == "quavovia_plus_monthly" },
                isCurrent = tier == "plus",
                highlight = false,
                onPurchase = {
                    val activity = ctx as? Activity ?: return@TierCard
                    PlayBillingService.launchPurchase(activity, "quavovia_plus_monthly", billingPeriod)
                },
                activeSub = if (tier == "plus") activeSub else null,
                token = token,
                scope = scope
            )

            // Pro (highlighted)
            TierCard(
                tag = "Pro",
                priceMonthly = "€12,99",
                priceYearly = "€129",
                saving = "spare 17 %",
                interval = interval,
                periodLabel = if (interval == "year") "pro Jahr" else "pro Monat",
                features = listOf(
                    "8 Audio-Folgen / Monat · alles aus Plus",
                    "5–30 Min / 1–15 Posts",
                    "Alle Stimmen + Tonalitäten",
                    "Premium Voices"
                ),
                ctaLabel = if (tier == "pro") "Aktiv"
                    else if (products.any { it.productId == "quavovia_pro_monthly" }) "Pro abonnieren"
                    else "Nicht verfügbar",
                ctaDisabled = tier == "pro" || products.none { it.productId == "quavovia_pro_monthly" },
                isCurrent = tier == "pro",
                highlight = true,
                onPurchase = {
                    val activity = ctx as? Activity ?: return@TierCard
                    PlayBillingService.launchPurchase(activity, "quavovia_pro_monthly", billingPeriod)
                },
                activeSub = if (tier == "pro") activeSub else null,
                token = token,
                scope = scope
            )

            // Pro Connect — zusätzlich mit Link zum Web-Abo
            TierCard(
                tag = "Pro Connect",
                priceMonthly = "€4,99",
                priceYearly = "€49",
                saving = "spare 18 %",
                interval = interval,
                periodLabel = if (interval == "year") "pro Jahr + dein OpenAI-Account" else "pro Monat + dein OpenAI-Account",
                features = listOf(
                    "Pro-Features mit eigenem OpenAI-Key",
                    "Du zahlst OpenAI direkt (~€5–7/Mon.)",
                    "Total ~€10/Mon. statt €12,99",
                    "OpenAI-Key direkt nach Kauf eintragen"
                ),
                ctaLabel = if (tier == "pro_connect") "Aktiv"
                    else if (products.any { it.productId == "quavovia_pro_connect_monthly" }) "Pro Connect abonnieren"
                    else "Nicht verfügbar",
                ctaDisabled = tier == "pro_connect" || products.none { it.productId == "quavovia_pro_connect_monthly" },
                isCurrent = tier == "pro_connect",
                highlight = false,
                onPurchase = {
                    val activity = ctx as? Activity ?: return@TierCard
                    PlayBillingService.launchPurchase(activity, "quavovia_pro_connect_monthly", billingPeriod)
                },
                manageUrl = if (token != null) "https://app.example/pricing?token=$token" else null,
                activeSub = if (tier == "pro_connect") activeSub else null,
                token = token,
                scope = scope
            )

            // Footer note under the cards, separated by extra space from the last card.
            Spacer(Modifier.height(20.dp))
            Text(
                "Subscriptions sind über Google Play jederzeit kündbar (Play Store → Abos).",
                color = tk.textMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 6.dp)
            )
            // Trailing space so the footer can scroll clear of the screen's bottom edge.
            Spacer(Modifier.height(40.dp))
        }
    }

    // ── OpenAI-Key-Dialog nach Pro Connect-Kauf ────────────────────────────
    if (showKeyDialog) {
        // onDismissRequest is empty, so tapping outside or pressing back does not close the
        // dialog. It closes only after a successful save or through "Später". Save stays disabled
        // until the input starts with "sk-" and no validation is running.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    enabled = !keyValidating && keyInput.startsWith("sk-"),
                    onClick = {
                        if (token == null) return@TextButton
                        scope.launch {
                            // Set before the request and reset after it whatever the result, so
                            // the Save button is re-enabled once the call returns.
                            keyValidating = true
                            // If the token is null the click does nothing. A valid key closes the
                            // dialog; otherwise the returned message is shown under the field.
                            val (valid, message) = BackendClient.setOpenAiKey(token, keyInput)
                            keyValidating = false
                            if (valid) {
                                showKeyDialog = false
                            } else {
                                // Shown under the input until the user edits the text, because
                                // onValueChange clears it.
                                keyError = message
                            }
                        }
                    }
                ) { Text("Speichern") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showKeyDialog = false
                    Toast.makeText(ctx, "Du kannst den Key später unter Settings → Eigener OpenAI-Account nachtragen", Toast.LENGTH_LONG).show()
                }) { Text("Später") }
            },
            title = { Text("Letzter Schritt: dein OpenAI-Key") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "Letzter Schritt: Verbinde deinen OpenAI-Account, damit die Generierung läuft. " +
                            "Wir validieren den Key direkt mit OpenAI und speichern ihn nur verschlüsselt.",
                        color = tk.textMuted, style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                    // A plain field with no label or placeholder. Each edit also clears keyError,
                    // so a stale error disappears as soon as the user types.
                    BasicTextField(
                        value = keyInput,
                        onValueChange = { keyInput = it; keyError = null },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = tk.text),
                        cursorBrush = SolidColor(tk.accent),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(tk.bg)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                    // keyError is a delegated state property, so Kotlin cannot smart-cast it after
                    // this check; the !! below relies on this null check.
                    if (keyError != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(keyError!!, color = Color(0xFFB05050), style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            containerColor = tk.surface,
            titleContentColor = tk.text,
            textContentColor = tk.textMuted
        )
    }
}

/**
 * Two-segment control that reports the chosen key through onSelect and highlights the segment
 * whose key equals selected. If selected matches neither key, no segment is highlighted.
 */
@Composable
private fun IntervalToggle(selected: String, onSelect: (String) -> Unit) {
    val tk = LocalTokens.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(tk.surface)
            .border(1.dp, tk.border, RoundedCornerShape(10.dp))
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The keys must match the strings PricingScreen and TierCard compare ("month", "year");
        // the labels are display-only.
        val options = listOf("month" to "Monatlich", "year" to "Jährlich · 2 Monate gratis")
        options.forEach { (key, label) ->
            val active = selected == key
            // weight(1f) gives both segments equal width. Padding comes after clickable, so the
            // whole padded segment is tappable, and the ripple is clipped to the rounded shape.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (active) tk.accent else Color.Transparent)
                    .clickable { onSelect(key) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (active) Color.White else tk.textMuted,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Stateless card renderer. The price and the saving line depend on interval, the button reacts
 * only when ctaDisabled is false, the web link shows when manageUrl is set and the card is not
 * current, and the management block shows when the card is current and activeSub is active.
 */
@Composable
private fun TierCard(
    tag: String,
    priceMonthly: String,
    priceYearly: String,
    saving: String? = null,
    interval: String,
    periodLabel: String,
    features: List<String>,
    ctaLabel: String,
    ctaDisabled: Boolean,
    isCurrent: Boolean,
    highlight: Boolean,
    onPurchase: () -> Unit,
    manageUrl: String? = null,
    activeSub: BackendClient.ActiveSubscription?,
    token: String?,
    scope: CoroutineScope
) {
    val tk = LocalTokens.current
    val ctx = LocalContext.current
    // For example, Plus with "year" shows "€69"; any other interval shows the monthly price
    // "€6,99".
    val price = if (interval == "year") priceYearly else priceMonthly
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tk.surface)
            .border(if (highlight) 1.5.dp else 1.dp, if (highlight) tk.accent else tk.border, RoundedCornerShape(14.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tag.uppercase(),
                color = tk.accent,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // The "DEIN TARIF" badge appears only on the card the caller marked current.
            if (isCurrent) {
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp))
                        .background(tk.accent)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        "DEIN TARIF",
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(price, color = tk.text, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            Text(periodLabel, color = tk.textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(bottom = 4.dp))
        }
        // The saving line appears only in yearly mode and only when the caller passed one; the
        // Free card passes none.
        if (saving != null && interval == "year") {
            Text(saving, color = tk.accent, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        features.forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
                Icon(Icons.Filled.Check, null, tint = tk.accent, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(8.dp))
                Text(f, color = tk.text, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(14.dp))
        // CTA
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (!ctaDisabled) tk.accent else tk.surface2)
                .border(1.dp, if (!ctaDisabled) tk.accent else tk.border, RoundedCornerShape(10.dp))
                .clickable(enabled = !ctaDisabled, onClick = onPurchase)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                ctaLabel,
                color = if (!ctaDisabled) Color.White else tk.textMuted,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // The web link is hidden on the current card. It opens manageUrl with ACTION_VIEW, adding
        // FLAG_ACTIVITY_NEW_TASK because ctx is a plain Context.
        if (manageUrl != null && !isCurrent) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Oder via Web abonnieren",
                color = tk.textMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.fillMaxWidth().clickable {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(manageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.padding(vertical = 4.dp)
            )
        }
        // Manage Subscription — Plattform-spezifisch
        if (isCurrent && activeSub != null && activeSub.active) {
            // All three conditions must hold: the card is current, a subscription exists, and its
            // active flag is set.
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(tk.border)
            Spacer(Modifier.height(10.dp))
            // A null currentPeriodEnd shows just "Aktiv". Otherwise it is given to java.util.Date
            // and formatted as day, full German month name and four-digit year.
            val endDate = activeSub.currentPeriodEnd?.let {
                val fmt = SimpleDateFormat("d. MMMM yyyy", Locale.GERMAN)
                // cancelAtPeriodEnd chooses between the end wording and the renewal wording for
                // the same date.
                if (activeSub.cancelAtPeriodEnd) "Endet am ${fmt.format(Date(it))}" else "Verlängert sich am ${fmt.format(Date(it))}"
            } ?: "Aktiv"
            Text(endDate, color = tk.textMuted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(6.dp))
            Text(
                "Subscription verwalten · Kündigen",
                color = tk.accent,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Dispatches on the platform string. "google" opens Play's subscription page
                    // with the product id (empty if null) and this package. "stripe" starts
                    // LaunchStripePortal on the screen's scope and needs a token. Any other value
                    // only shows a toast.
                    when (activeSub.platform) {
                        "google" -> {
                            val url = "https://play.google.com/store/account/subscriptions?sku=${activeSub.productId ?: ""}&package=me.quavovia.app"
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        "stripe" -> {
                            // Leaves only the click lambda when signed out, so nothing happens.
                            if (token == null) return@clickable
                            // The scope comes from PricingScreen's rememberCoroutineScope, so this
                            // coroutine is cancelled when the screen leaves composition.
                            scope.launch(block = LaunchStripePortal(token, ctx))
                        }
                        else -> Toast.makeText(ctx, "Subscription-Plattform unbekannt — bitte Support kontaktieren", Toast.LENGTH_SHORT).show()
                    }
                }.padding(vertical = 6.dp)
            )
        }
    }
}

/**
 * File-private 1dp full-width line in the given color, used to separate the management block from
 * the rest of the card.
 */
@Composable
private fun HorizontalDivider(color: Color) {
    Box(Modifier.fillMaxWidth().height(1.dp).background(color))
}
