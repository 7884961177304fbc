package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenSettingsDialogClosure8x1x41x1x6x3(private val viewModel: MusicViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.removeLxPlugin()
    }
}
