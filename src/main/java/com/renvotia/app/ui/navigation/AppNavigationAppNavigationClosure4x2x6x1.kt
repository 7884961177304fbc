package com.renvotia.app.ui.navigation

import androidx.compose.runtime.MutableState

internal class AppNavigationAppNavigationClosure4x2x6x1(private val showHeadphonePopup: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHeadphonePopup.value = false
    }
}
