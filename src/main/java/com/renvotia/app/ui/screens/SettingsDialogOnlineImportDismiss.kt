/*
 * Dismiss handler that hides the online import dialog only when no import is running; requests
 * made during an import are ignored.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogOnlineImportDismiss(
    private val isOnlineImporting: MutableState<Boolean>,
    private val showOnlineImportDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!isOnlineImporting.value) {
            showOnlineImportDialog.value = false
        }
    }
}
