/*
 * Click handler for one source chip of a plugin. It records the plugin id and source in the view
 * model, then writes the source into the dialog's text state so the field shows the chip's value.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.viewmodel.MusicViewModel

internal class ApiConfigDialogSourceChipClick(
    private val viewModel: MusicViewModel,
    private val plugin: LxPluginEntry,
    private val src: String,
    private val selectedSourceText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.updateLxSelection(plugin.id, src)
        selectedSourceText.value = src
    }
}
