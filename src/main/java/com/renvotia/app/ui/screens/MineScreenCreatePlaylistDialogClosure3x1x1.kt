package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenCreatePlaylistDialogClosure3x1x1(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }
}
