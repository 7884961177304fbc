/*
 * Plays the chosen history song through the view model, then sets showQueue to false, so the
 * queue-and-history overlay closes back to the player.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenHistoryPlaySongClick(
    private val viewModel: MusicViewModel,
    private val songItem: Song,
    private val showQueue: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.playSong(songItem)
        showQueue.value = false
    }
}
