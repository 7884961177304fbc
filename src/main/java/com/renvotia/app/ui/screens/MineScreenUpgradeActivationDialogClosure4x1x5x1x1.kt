package com.renvotia.app.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits briefly after activation before closing the dialog.
internal class MineScreenUpgradeActivationDialogClosure4x1x5x1x1(
    private val onDismiss: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If cancelled during this 1.2-second wait, onDismiss never runs.
        delay(1200L)
        onDismiss()
    }
}
