package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenSettingsDialogClosure8x1x41x1x9(
    private val viewModel: MusicViewModel,
    private val selectedSourceText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedSourceText.value = it
        viewModel.updateLxSelectedSource(it)
    }
}
