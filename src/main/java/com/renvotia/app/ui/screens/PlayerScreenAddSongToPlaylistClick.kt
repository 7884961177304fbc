/*
 * Adds the captured song to the chosen playlist by id, then clears showAddToPlaylist, so
 * PlayerScreen dismisses the add dialog after a single pick.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenAddSongToPlaylistClick(
    private val viewModel: MusicViewModel,
    private val playlist: Playlist,
    private val song: Song,
    private val showAddToPlaylist: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.addSongToPlaylist(playlist.id, song)
        showAddToPlaylist.value = false
    }
}
