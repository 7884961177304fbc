/*
 * Click handler that forwards to toggleDarkMode on the view model, with no argument.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

/** 开关深色模式 */
internal class SettingsDialogDarkModeToggleClick(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleDarkMode()
    }
}
