/*
 * Hides the headphone popup and then pushes the AI audio effect route, so the popup is closed when
 * the new screen appears.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class AppNavigationOpenAiAudioEffectClick(
    private val navController: NavHostController,
    private val showHeadphonePopup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHeadphonePopup.value = false
        navController.navigate(Screen.AiAudioEffect.route)
    }
}
