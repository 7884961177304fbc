/*
 * Confirm button for the import favorites dialog. It hands the typed text to
 * viewModel.importFavoritesFromText, then hides the dialog and empties the text.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogImportFavoritesConfirmButtonContent(
    private val viewModel: MusicViewModel,
    private val importFavoritesText: MutableState<String>,
    private val showImportFavoritesDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                if (importFavoritesText.value.isNotBlank()) {
                    // Blank input does nothing: no import runs and the dialog stays open. The text
                    // is cleared after closing, so the next opening starts empty.
                    viewModel.importFavoritesFromText(importFavoritesText.value)
                    showImportFavoritesDialog.value = false
                    importFavoritesText.value = ""
                }
            },
            content = { androidx.compose.material3.Text("导入") }
        )
    }
}
