/*
 * Dismiss callback for the headphone popup that clears the shared visibility flag, so everything
 * reading that flag recomposes.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.MutableState

internal class AppNavigationHeadphonePopupDismiss(private val showHeadphonePopup: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHeadphonePopup.value = false
    }
}
