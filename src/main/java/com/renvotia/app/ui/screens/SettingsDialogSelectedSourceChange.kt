/*
 * Source-change callback that stores the new source in the dialog's text state, so the UI reflects
 * it, then forwards it to MusicViewModel.updateLxSelectedSource.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogSelectedSourceChange(
    private val viewModel: MusicViewModel,
    private val selectedSourceText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(source: String) {
        selectedSourceText.value = source
        viewModel.updateLxSelectedSource(source)
    }
}
