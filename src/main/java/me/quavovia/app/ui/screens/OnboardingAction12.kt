package me.quavovia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.quavovia.app.data.AuthRepository

/**
 * Lambda in OnboardingScreen that forwards to [runOnboarding].
 */
internal class OnboardingAction12(
    private val context: Context,
    private val repository: AuthRepository,
    private val scope: CoroutineScope,
    private val action: () -> Unit,
    private val state: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>
) : () -> Unit {
    /**
     * Passes every captured value to runOnboarding unchanged and in the same order, so a change to
     * its parameter list must be mirrored here.
     */
    override fun invoke() {
        runOnboarding(context, repository, scope, action, state, secondState, thirdState)
    }
}
