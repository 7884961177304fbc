/*
 * Cancel button for the online plugin import dialog. It hides the dialog and is disabled while
 * isOnlineImporting is true.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsDialogOnlineImportCancelButtonContent(
    private val showOnlineImportDialog: MutableState<Boolean>,
    private val isOnlineImporting: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClose: () -> Unit = remember {
            { showOnlineImportDialog.value = false }
        }
        // Reading isOnlineImporting here lets recomposition re-enable the button when the import
        // coroutine resets the flag.
        TextButton(
            onClick = onClose,
            enabled = !isOnlineImporting.value,
            content = { androidx.compose.material3.Text("取消") }
        )
    }
}
