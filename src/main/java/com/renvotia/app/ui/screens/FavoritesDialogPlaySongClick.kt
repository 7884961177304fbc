/*
 * Click handler that plays its bound favorite song through the view model's playSong.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class FavoritesDialogPlaySongClick(
    private val viewModel: MusicViewModel,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        viewModel.playSong(song)
    }
}
