/*
 * Click handler for one player style option, bound to a single style when it is constructed.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class SettingsDialogPlayerStyleOptionClick(
    private val viewModel: MusicViewModel,
    private val style: MusicViewModel.PlayerStyle,
    private val showPlayerStyleDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The style is applied before the dialog is hidden.
        viewModel.changePlayerStyle(style)
        showPlayerStyleDialog.value = false
    }
}
