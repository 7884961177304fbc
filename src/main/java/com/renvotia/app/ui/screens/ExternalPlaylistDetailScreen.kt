/*
 * Shows the external playlist the view model has open, with loading or failure text, play-all and
 * save buttons, and the song list. Both ways of playing also navigate to the player.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

/** 平台歌单详情：播放全部 / 点歌播放后进入播放页，收藏到我的歌单。 */
@Composable
fun ExternalPlaylistDetailScreen(
    viewModel: MusicViewModel,
    onBack: () -> Unit,
    onSaveToLibrary: () -> Unit,
    onNavigateToPlayer: () -> Unit
) {
    val playlist = viewModel.externalViewPlaylist
    Column(Modifier.fillMaxSize()) {
        BackTitleBar(playlist?.name ?: "歌单", onBack)
        // The loading line can show alongside the list when a playlist is already present.
        if (viewModel.isExternalViewLoading) Text("加载中…", Modifier.padding(16.dp))
        if (playlist == null) {
            // The failure text shows only once loading has ended and no playlist has arrived.
            if (!viewModel.isExternalViewLoading) Text("歌单加载失败", Modifier.padding(16.dp))
        } else {
            Row(Modifier.padding(horizontal = 16.dp)) {
                // PlayAllClickLambda builds an action that is run at once, and then the player
                // opens. The button is disabled for an empty playlist.
                Button(
                    onClick = { PlayAllClickLambda(viewModel, playlist.songs)(); onNavigateToPlayer() },
                    enabled = playlist.songs.isNotEmpty()
                ) { Text("播放全部") }
                OutlinedButton(onClick = onSaveToLibrary, Modifier.padding(start = 12.dp)) { Text("收藏到我的歌单") }
            }
            Text("${playlist.songs.size} 首", Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            // The saved scroll state is keyed by platform and playlist id, so each playlist keeps
            // its own position.
            LazyColumn(Modifier.weight(1f), rememberSavedListState(viewModel, "external_${viewModel.externalViewPlatform}_${viewModel.externalViewPlaylistId}")) {
                items(playlist.songs) { song ->
                    ScreenSongRow(song, onClick = { viewModel.playSong(song); onNavigateToPlayer() })
                }
            }
        }
    }
}
