/*
 * Confirms removing a song: it removes the song, by playlist id, from the playlist being viewed,
 * and then clears the pending song to close the dialog.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class RemoveSongDialogRemoveClick(
    private val viewingPlaylist: MutableState<Playlist?>,
    private val viewModel: MusicViewModel,
    private val song: Song,
    private val songToDelete: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        // When no playlist is being viewed, nothing is removed, but the dialog still closes.
        viewingPlaylist.value?.let { playlist ->
            viewModel.removeSongFromPlaylist(playlist.id, song)
        }
        songToDelete.value = null
    }
}
