/*
 * Import handler. For non-blank text it imports favorites from that text, hides the dialog, then
 * clears the text. Blank text changes nothing and the dialog stays open.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class ImportFavoritesDialogImportClick(
    private val viewModel: MusicViewModel,
    private val importFavoritesText: MutableState<String>,
    private val showImportFavoritesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (importFavoritesText.value.isNotBlank()) {
            viewModel.importFavoritesFromText(importFavoritesText.value)
            showImportFavoritesDialog.value = false
            importFavoritesText.value = ""
        }
    }
}
