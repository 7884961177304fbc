package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenCrashLogListDialogClosure2x1x1(
    private val viewModel: MusicViewModel,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.clearCrashLogs()
        onBack()
    }
}
