/*
 * Renders a text button for the all-playlists export dialog. Its click reads the shared export
 * text, copies it to the clipboard with a toast when the text has non-whitespace characters, and
 * then clears the dialog's visibility flag either way.
 */
package com.renvotia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.renvotia.app.viewmodel.MusicViewModel

// Confirm button of the export dialog: copies the generated text (if any) and closes the dialog.
internal class SettingsDialogExportAllPlaylistsCopyButtonContent(
    private val clipboardManager: ClipboardManager,
    private val viewModel: MusicViewModel,
    private val exportAllPlaylistsText: MutableState<String>,
    private val showExportAllPlaylistsDialog: MutableState<Boolean>
) :
@Composable () -> Unit {
    @Composable
    override fun invoke() {
            TextButton(
                onClick = {
                    if (exportAllPlaylistsText.value.isNotBlank()) {
                        // Blank or whitespace-only text is skipped, so the clipboard keeps its
                        // earlier content and no toast appears, but the dialog still closes below.
                        clipboardManager.setText(AnnotatedString(exportAllPlaylistsText.value))
                        viewModel.showToast("已复制到剪贴板")
                    }
                    showExportAllPlaylistsDialog.value = false
                },
                content = { Text("复制") }
            )
    }
}
