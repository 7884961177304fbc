/*
 * Confirm handler. It removes the bound song from favorites through the view model, then clears
 * favoriteToDelete, the same state the close action resets.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class DeleteFavoriteConfirmDialogRemoveClick(
    private val viewModel: MusicViewModel,
    private val song: Song,
    private val favoriteToDelete: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        viewModel.removeFavorite(song)
        favoriteToDelete.value = null
    }
}
