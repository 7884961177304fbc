/*
 * Copy button for the favorites export dialog. It passes the clipboard manager, the view model,
 * the export text state and the visibility flag to CopyExportFavoritesAction, which serves as its
 * click handler.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogExportFavoritesCopyButtonContent(
    private val clipboardManager: ClipboardManager,
    private val viewModel: MusicViewModel,
    private val exportFavoritesText: MutableState<String>,
    private val showExportFavoritesDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The action is created anew on every recomposition, unlike the remembered handlers of the
        // close and cancel buttons.
        TextButton(
            onClick = CopyExportFavoritesAction(clipboardManager, viewModel, exportFavoritesText, showExportFavoritesDialog)
        ) {
            Text("复制")
        }
    }
}
