package me.quavovia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.quavovia.app.data.AuthRepository

/**
 * Lambda in OnboardingScreen that forwards to [runOnboardingStep].
 */
internal class OnboardingAction16(
    private val indexState: MutableIntState,
    private val context: Context,
    private val repository: AuthRepository,
    private val scope: CoroutineScope,
    private val action: () -> Unit,
    private val state: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // Same pattern, but indexState goes first; several arguments share type MutableState<*>,
        // so the order must match runOnboardingStep's parameters exactly.
        runOnboardingStep(indexState, context, repository, scope, action, state, secondState, thirdState)
    }
}
