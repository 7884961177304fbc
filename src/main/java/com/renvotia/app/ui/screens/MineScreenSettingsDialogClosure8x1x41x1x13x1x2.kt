package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenSettingsDialogClosure8x1x41x1x13x1x2(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearLxLogs()
    }
}
