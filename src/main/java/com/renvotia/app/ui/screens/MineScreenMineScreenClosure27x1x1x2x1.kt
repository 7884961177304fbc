package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song

internal class MineScreenMineScreenClosure27x1x1x2x1(
    private val song: Song,
    private val showDeleteFavoriteConfirm: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        showDeleteFavoriteConfirm.value = song
    }
}
