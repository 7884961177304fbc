/*
 * Cancel button for the import favorites dialog; it only hides the dialog and does not touch any
 * typed text.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsDialogImportFavoritesCancelButtonContent(
    private val showImportFavoritesDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The lambda is remembered once and holds the flag passed on first composition.
        TextButton(
            onClick = remember { { showImportFavoritesDialog.value = false } },
            content = { androidx.compose.material3.Text("取消") }
        )
    }
}
