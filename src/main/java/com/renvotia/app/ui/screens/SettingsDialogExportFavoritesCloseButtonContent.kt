/*
 * Close button for the favorites export dialog. Its click action is built once by remember, so
 * every recomposition reuses the same CloseExportFavoritesDialogAction bound to the visibility
 * flag.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsDialogExportFavoritesCloseButtonContent(
    private val showExportFavoritesDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = remember { CloseExportFavoritesDialogAction(showExportFavoritesDialog) }) {
            Text("关闭")
        }
    }
}
