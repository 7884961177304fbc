package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenMineScreenClosure20x1x1x1(
    private val importFavoritesText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        importFavoritesText.value = value
    }
}
