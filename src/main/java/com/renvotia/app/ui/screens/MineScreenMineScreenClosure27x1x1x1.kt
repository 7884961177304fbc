package com.renvotia.app.ui.screens

import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class MineScreenMineScreenClosure27x1x1x1(
    private val viewModel: MusicViewModel,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        viewModel.playSong(song)
    }
}
