/*
 * Click handler that stores its song in favoriteToDelete, marking it as the pending removal that
 * the confirm handlers act on.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Song

internal class FavoritesDialogShowRemoveConfirmClick(
    private val song: Song,
    private val favoriteToDelete: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        favoriteToDelete.value = song
    }
}
