package me.quavovia.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import me.quavovia.app.data.BackendClient

/** Opens the Stripe portal in the browser, or shows a toast if no URL is available. */
internal class LaunchStripePortal(
    private val tk: String,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val url = BackendClient.openStripePortal(tk)
        // A null URL means no portal link was obtained, and the toast is then the only feedback.
        if (url != null) {
            // NEW_TASK lets the browser start even when context is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            Toast.makeText(context, "Verwaltungs-Portal nicht erreichbar", Toast.LENGTH_SHORT).show()
        }
    }
}
