package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenMineScreenClosure34x3x1x3x1(
    private val showCreatePlaylist: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showCreatePlaylist.value = true
    }
}
