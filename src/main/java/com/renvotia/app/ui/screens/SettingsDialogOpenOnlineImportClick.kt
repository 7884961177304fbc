/*
 * Click handler that opens the online import dialog by setting its flag to true.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsDialogOpenOnlineImportClick(
    private val showOnlineImportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOnlineImportDialog.value = true
    }
}
