/*
 * Text-change handler that stores the pasted import text for the import handler to read.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ImportFavoritesDialogTextChange(
    private val importFavoritesText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        importFavoritesText.value = value
    }
}
