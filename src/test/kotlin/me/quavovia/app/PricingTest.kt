/*
 * Drives MainActivity through the pricing screen, Play purchases, the subscription management
 * links and the trial notices, against a TestBackend whose replies each test replaces partway
 * through to change what the app sees. Every test starts signed in with onboarding done, so the
 * app opens past the welcome flow. Purchases are injected with
 * BillingStandIn.reportPurchaseForTest rather than through the buy buttons. The test then watches
 * toasts, screen texts and the requests the backend recorded. Calling prefs or backend.on again
 * overrides the earlier reply, because the newest matching route answers.
 */
package me.quavovia.app

import androidx.compose.ui.test.ExperimentalTestApi
import com.android.billingclient.api.BillingStandIn
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pricing, Play purchases, managing a subscription and the trial notices, through MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PricingTest {
    /**
     * Started in setUp and stopped in tearDown, so the backend URL property is set only while a
     * test runs.
     */
    private val backend = TestBackend()

    @Before fun setUp() {
        backend.start()
        val app = RuntimeEnvironment.getApplication()
        // Token tok-1 is what later assertions expect in the Authorization header as "Bearer
        // tok-1".
        AppPrefs.saveAuth(app, "tok-1", AuthRepository.User("u1", "ada@example.com", "Ada", null))
        AppPrefs.markOnboardingDone(app)
    }

    @After fun tearDown() = backend.stop()

    /**
     * tier is the plan paid for and eff the one in effect; the tests use tier free with eff plus
     * for a running trial. trialEnds is called on each request, so a time based on
     * System.currentTimeMillis is taken when the app asks, not when the route is registered.
     */
    private fun prefs(tier: String, eff: String = tier, trialEnds: () -> Long = { 0 }) =
        backend.on("GET", "/api/me/prefs") {
            TestBackend.json(200, """{"tier":"$tier","effectiveTier":"$eff","trialEndsAtMillis":${trialEnds()}}""")
        }

    /**
     * Reaches pricing from the Settings tab; wait names a text the test expects once pricing has
     * loaded for its case.
     */
    private fun AppHost.openPricing(wait: String) {
        tap("Settings")
        tap("Subscription verwalten")
        waitFor(wait)
    }

    /**
     * Polls the newest toast only, so a matching text in an older toast does not count.
     */
    private fun AppHost.waitToast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun reportedPurchaseIsVerifiedAndRefreshesThePlan() = runAppTest { host ->
        prefs("free")
        backend.on("GET", "/api/account/subscription") { TestBackend.json(200, """{"active":false,"interval":"year"}""") }
        host.start()
        host.openPricing("pro Jahr")
        host.tap("Plus abonnieren") // the stand-in answers unpaid
        // No request reached any /api/iap/ route, so an unpaid answer starts no verification.
        assertEquals(0, backend.callsTo("POST", "/api/iap/").size)
        // The verify reply is set before each reported purchase; the 402 error text is what
        // follows the prefix in the toast.
        backend.on("POST", "/api/iap/google/verify") { TestBackend.json(402, """{"error":"unbezahlt"}""") }
        BillingStandIn.reportPurchaseForTest("quavovia_plus_monthly", "pt-1")
        host.waitToast("Verifikation fehlgeschlagen: unbezahlt")
        backend.on("POST", "/api/iap/google/verify") { TestBackend.json(200, "{}") }
        // Prefs now report plus, so the refresh after a successful verify removes the subscribe
        // button, which the wait below checks.
        prefs("plus")
        BillingStandIn.reportPurchaseForTest("quavovia_plus_monthly", "pt-2")
        host.waitToast("Subscription aktiviert ✓")
        host.waitUntil("plan refreshed") { "Plus abonnieren" !in host.texts() }
        // Checks the second report, pt-2, and the session token. The interval year matches the
        // subscription reply set at the start, although the product id names a monthly plan.
        val v = backend.callsTo("POST", "/api/iap/google/verify").last()
        assertEquals("Bearer tok-1", v.auth)
        assertEquals("quavovia_plus_monthly pt-2 year", v.json().run { "${get("productId")} ${get("purchaseToken")} ${get("interval")}" })
    }

    @Test
    fun proConnectPurchaseAsksForTheKey() = runAppTest { host ->
        prefs("free")
        backend.on("POST", "/api/iap/google/verify") { TestBackend.json(200, "{}") }
        // Rejects keys shorter than 20 characters: "sk-bad" has 6, and after the second type call
        // the field holds 22, which passes.
        backend.on("POST", "/api/account/openai-key") { c ->
            if (c.json().getString("key").length < 20) TestBackend.json(400, """{"error":"Ungültiger OpenAI-Key"}""")
            else TestBackend.json(200, """{"connected":true}""")
        }
        host.start()
        host.openPricing("Pro Connect abonnieren")
        BillingStandIn.reportPurchaseForTest("quavovia_pro_connect_monthly", "pt-3")
        host.waitFor("Letzter Schritt: dein OpenAI-Key")
        host.type(0, "sk-bad")
        host.tap("Speichern")
        host.waitFor("Ungültiger OpenAI-Key")
        // Typing adds to the text already in the field, so the key sent is both inputs joined, as
        // the last assertion shows.
        host.type(0, "0123456789abcdef")
        host.tap("Speichern")
        host.waitUntil("dialog closed") { "Speichern" !in host.texts() }
        assertEquals("sk-bad0123456789abcdef", backend.callsTo("POST", "/api/account/openai-key").last().json().get("key"))
    }

    @Test
    fun trialPillCountsDaysAndOpensPricing() = runAppTest { host ->
        prefs("free", "plus") { System.currentTimeMillis() + 36 * HOUR }
        host.start()
        host.waitFor("Probezeit: noch 2 Tage")
        host.tap("Probezeit: noch 2 Tage")
        host.waitFor("Tarife & Subscription")
        // Back from pricing returns to the screen that shows the pill.
        host.back()
        host.waitFor("Probezeit: noch 2 Tage")
        prefs("free", "plus") { System.currentTimeMillis() + 5 * HOUR }
        // The restart makes the app fetch prefs again, now with the shorter remaining time.
        host.restart()
        host.waitFor("Probezeit: letzter Tag")
    }

    @Test
    fun trialEndedDialogShowsOncePerEndDate() = runAppTest { host ->
        prefs("free") { 1_000_000 }
        host.start()
        host.waitFor("Deine Probezeit ist vorbei")
        host.tap("Tarif wählen")
        host.waitFor("Tarife & Subscription")
        assertFalse("Deine Probezeit ist vorbei" in host.texts())
        // Once the dialog has been answered, a restart with the same end date must not show it
        // again.
        host.restart()
        host.tap("Settings")
        host.waitFor("ada@example.com · Tarif: free")
        assertFalse("Deine Probezeit ist vorbei" in host.texts())
        // A different end date counts as a new trial end and brings the dialog back. "Später"
        // dismisses it as well.
        prefs("free") { 2_000_000 }
        host.restart()
        host.waitFor("Deine Probezeit ist vorbei")
        host.tap("Später")
        assertFalse("Deine Probezeit ist vorbei" in host.texts())
    }

    @Test
    fun manageSubscriptionOnPlayAndStripe() = runAppTest { host ->
        prefs("pro")
        // Captured by the route below, so changing it later alters the next subscription reply
        // without registering the route again.
        var platform = "google"
        backend.on("GET", "/api/account/subscription") {
            TestBackend.json(200, """{"active":true,"platform":"$platform","tier":"pro","productId":"quavovia_pro_monthly"}""")
        }
        backend.on("POST", "/api/account/subscription/portal") { TestBackend.json(200, """{"url":"https://pay.example/portal"}""") }
        host.start()
        val started = shadowOf(host.activity)
        host.openPricing("Subscription verwalten · Kündigen")
        // For Play, the started activity is read right after the tap with no wait; its link names
        // the product and the app package.
        host.tap("Subscription verwalten · Kündigen")
        assertEquals("https://play.google.com/store/account/subscriptions?sku=quavovia_pro_monthly&package=me.quavovia.app",
            started.nextStartedActivity.dataString)
        // The web pricing link carries the session token as a query parameter.
        host.tap("Oder via Web abonnieren")
        assertEquals("https://app.example/pricing?token=tok-1", started.nextStartedActivity.dataString)
        platform = "stripe"
        // Going back and reopening pricing makes the app read the subscription again, now with
        // platform stripe.
        host.back()
        host.openPricing("Subscription verwalten · Kündigen")
        host.tap("Subscription verwalten · Kündigen")
        // For Stripe the portal address comes from the backend reply, so the activity starts only
        // after that request returns.
        host.waitUntil("portal opened") { started.peekNextStartedActivity() != null }
        assertEquals("https://pay.example/portal", started.nextStartedActivity.dataString)
        // A failing portal request ends in the toast below.
        backend.on("POST", "/api/account/subscription/portal") { TestBackend.json(500, "{}") }
        host.tap("Subscription verwalten · Kündigen")
        host.waitToast("Verwaltungs-Portal nicht erreichbar")
    }

    private companion object {
        /**
         * One hour in milliseconds.
         */
        const val HOUR = 3_600_000L
    }
}
