/*
 * Confirm handler. It deletes the playlist by id and clears the pending confirmation. If that
 * playlist is the one in viewingPlaylist, it clears that state as well.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.viewmodel.MusicViewModel

internal class DeletePlaylistDialogDeleteClick(
    private val viewModel: MusicViewModel,
    private val playlist: Playlist,
    private val deleteConfirm: MutableState<Playlist?>,
    private val viewingPlaylist: MutableState<Playlist?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deletePlaylist(playlist.id)
        deleteConfirm.value = null
        // The match is by id, not by object, so another copy of the same playlist still matches,
        // and a different open playlist stays open.
        if (viewingPlaylist.value?.id == playlist.id) {
            viewingPlaylist.value = null
        }
    }
}
