/*
 * Adds the captured song to the captured playlist by its id, shows a toast naming that playlist,
 * then sets showPlaylistPicker to false so the picker closes.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class OnlineResultItemAddToPlaylistClick(
    private val viewModel: MusicViewModel,
    private val playlist: Playlist,
    private val song: Song,
    private val showPlaylistPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.addToPlaylist(playlist.id, song)
        viewModel.showToast("已添加到「${playlist.name}」")
        showPlaylistPicker.value = false
    }
}
