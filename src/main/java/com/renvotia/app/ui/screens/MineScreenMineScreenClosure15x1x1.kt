package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class MineScreenMineScreenClosure15x1x1(
    private val showAddFavoriteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddFavoriteDialog.value = false
    }
}
