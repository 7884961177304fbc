package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenMineScreenClosure16x1x2x1(
    private val favArtist: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        favArtist.value = value
    }
}
