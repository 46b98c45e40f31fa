package me.quavovia.app.ui.screens

import androidx.compose.runtime.Composer
import kotlinx.coroutines.CoroutineScope
import me.quavovia.app.data.BackendClient

// Restart lambda: recomposes the pricing screen with the captured arguments.
class PricingScreenKtExternalSyntheticLambda4(private val value0: String, private val value1: String, private val value2: String, private val value3: String, private val value4: String, private val value5: String, private val value6: List<*>, private val value7: String, private val flag8: Boolean, private val flag9: Boolean, private val flag10: Boolean, private val callback: () -> Unit, private val value12: String, private val subscription: BackendClient.ActiveSubscription, private val value14: String, private val value15: CoroutineScope, private val number16: Int, private val number17: Int, private val number18: Int) : Function2<Composer, Int, Unit> {
    /**
     * Every captured value goes back in its captured order. The composer and changed bits from the
     * restart come last, so the screen reruns with the same inputs.
     */
    override fun invoke(composer: Composer, changed: Int) {
        pricingScreenLambda(value0, value1, value2, value3, value4, value5, value6, value7, flag8, flag9, flag10, callback, value12, subscription, value14, value15, number16, number17, number18, composer, changed)
    }
}
