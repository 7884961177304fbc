/*
 * Selects every source of the currently selected plugin and copies the ALL_SOURCES value into the
 * dialog's selected-source text, which the save button later passes on.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogAllSourcesChipClick(
    private val viewModel: MusicViewModel,
    private val selectedSourceText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Keep the current plugin, select all of its sources
        viewModel.updateLxSelection(viewModel.lxSelectedPluginId, MusicViewModel.ALL_SOURCES)
        selectedSourceText.value = MusicViewModel.ALL_SOURCES
    }
}
