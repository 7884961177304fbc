package com.renvotia.app.ui.navigation

import androidx.compose.runtime.MutableState

internal class AppNavigationAppNavigationClosure4x1x1(private val showQueueSheet: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke(): Unit {
        showQueueSheet.value = false
    }
}
