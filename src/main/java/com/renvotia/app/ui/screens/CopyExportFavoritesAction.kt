/*
 * Acts as a no-argument callback that copies the current export text to the clipboard, confirms
 * with a view-model toast, then hides the dialog.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.renvotia.app.viewmodel.MusicViewModel

internal class CopyExportFavoritesAction(
    private val clipboardManager: ClipboardManager,
    private val viewModel: MusicViewModel,
    private val exportFavoritesText: MutableState<String>,
    private val showExportFavoritesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only text skips both the copy and the toast.
        if (exportFavoritesText.value.isNotBlank()) {
            clipboardManager.setText(AnnotatedString(exportFavoritesText.value))
            viewModel.showToast("已复制到剪贴板")
        }
        // This sits outside the check, so the dialog closes even when nothing was copied.
        showExportFavoritesDialog.value = false
    }
}
