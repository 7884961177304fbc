package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

/** 开关深色模式 */
internal class MineScreenSettingsDialogClosure8x1x10(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleDarkMode()
    }
}
