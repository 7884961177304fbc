/*
 * Fills the add-to-playlist dialog's LazyColumn with one row per user playlist, each rendered by
 * PlayerScreenAddToPlaylistRowItem for its index. Rows are keyed by playlist id, so a row's state
 * follows its playlist when the list changes; every row gets a null content type.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenAddToPlaylistItems(
    private val viewModel: MusicViewModel,
    private val song: Song,
    private val showAddToPlaylist: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Read once per call, and the rows index into this same list reference.
        val playlists = viewModel.userPlaylists
        // Playlist ids must be unique within userPlaylists, because LazyColumn rejects duplicate
        // keys.
        val key: (Playlist) -> Any = { it.id }
        val contentType: (Playlist) -> Any? = { null }
        lazyColumn.items(
            count = playlists.size,
            key = { index -> key(playlists[index]) },
            contentType = { index -> contentType(playlists[index]) },
            itemContent = { index ->
                PlayerScreenAddToPlaylistRowItem(
                    playlists,
                    viewModel,
                    song,
                    showAddToPlaylist
                )(this, index)
            }
        )
    }
}
