package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenPlayerScreenClosure13x1x3x2x2x1(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearQueue()
    }
}
