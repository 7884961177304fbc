package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenApiConfigDialogClosure3x1x4x1x2(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearLxLogs()
    }
}
