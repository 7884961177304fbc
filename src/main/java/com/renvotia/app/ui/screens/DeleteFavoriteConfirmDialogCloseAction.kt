package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song

internal class DeleteFavoriteConfirmDialogCloseAction(
    private val showDeleteFavoriteConfirm: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        showDeleteFavoriteConfirm.value = null
    }
}
