/*
 * Shows one user playlist, looked up by id in viewModel.userPlaylists on every recomposition so
 * edits made through the view model appear at once. An unknown id shows a not-found message under
 * a generic title. Otherwise a play-all button and the song count sit above a lazy list, whose
 * scroll position is kept under a key built from the playlist id. Each row plays its song or
 * removes it from the playlist by id.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

/** 用户歌单详情：播放全部、点歌播放、移除歌曲。 */
@Composable
fun PlaylistDetailScreen(viewModel: MusicViewModel, playlistId: Long, onBack: () -> Unit) {
    val playlist = viewModel.userPlaylists.find { it.id == playlistId }
    Column(Modifier.fillMaxSize()) {
        BackTitleBar(playlist?.name ?: "歌单", onBack)
        if (playlist == null) {
            Text("歌单不存在", Modifier.padding(16.dp))
        } else {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Play all is disabled for an empty playlist. The handler gets the song list as it
                // stands in this composition.
                Button(onClick = PlayAllClickLambda(viewModel, playlist.songs), enabled = playlist.songs.isNotEmpty()) { Text("播放全部") }
                Text("${playlist.songs.size} 首", Modifier.padding(start = 12.dp))
            }
            // The empty message and the list are both composed; with no songs, the list simply
            // renders nothing.
            if (playlist.songs.isEmpty()) Text("歌单还没有歌曲", Modifier.padding(16.dp))
            // The key gives each playlist its own saved list state; for example, id 42 uses
            // playlist_42.
            LazyColumn(Modifier.weight(1f), rememberSavedListState(viewModel, "playlist_$playlistId")) {
                items(playlist.songs) { song ->
                    ScreenSongRow(song, onClick = { viewModel.playSong(song) }) {
                        // Removal goes by playlistId rather than by the looked-up object, and the
                        // row disappears once userPlaylists updates.
                        IconButton(onClick = { viewModel.removeSongFromPlaylist(playlistId, song) }) {
                            Icon(Icons.Default.Delete, contentDescription = "移除")
                        }
                    }
                }
            }
        }
    }
}
