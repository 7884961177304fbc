/*
 * Hides the play queue sheet by setting the shared visibility state to false.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.MutableState

internal class AppNavigationQueueSheetDismiss(private val showQueueSheet: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke(): Unit {
        showQueueSheet.value = false
    }
}
