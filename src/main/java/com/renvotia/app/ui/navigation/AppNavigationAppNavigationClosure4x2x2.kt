package com.renvotia.app.ui.navigation

import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationAppNavigationClosure4x2x2(private val viewModel: MusicViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showNoPluginDialog = false
    }
}
