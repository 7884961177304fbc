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
        viewModel.showToast("\u5df2\u6dfb\u52a0\u5230\u300c${playlist.name}\u300d")
        showPlaylistPicker.value = false
    }
}
