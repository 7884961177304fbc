/*
 * A click only clears showExportAllPlaylistsDialog. The button is drawn as a TextButton labelled
 * 关闭, so this content must be invoked from composable code.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismiss button of the export dialog.
internal class SettingsDialogExportAllPlaylistsCloseButtonContent(
    private val showExportAllPlaylistsDialog: MutableState<Boolean>
) :
@Composable () -> Unit {
    @Composable
    override fun invoke() {
            TextButton(
                onClick = {
                    showExportAllPlaylistsDialog.value = false
                },
                content = { Text("关闭") }
            )
    }
}
