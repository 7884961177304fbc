/*
 * Reads downloadState and downloadedSongs from the view model and calls back into it only to play
 * or delete a song, holding no state itself.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

/** 下载管理：当前下载状态与已下载歌曲（点歌播放本地文件，删除）。 */
@Composable
fun DownloadScreen(viewModel: MusicViewModel, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        BackTitleBar("下载管理", onBack)
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Only the downloading, success and error states show a line; any other state leaves
            // this area empty.
            when (val state = viewModel.downloadState) {
                is MusicViewModel.DownloadState.Downloading -> {
                    // progress is a fraction from 0 to 1, and the percent is truncated, so 0.456
                    // shows 45%.
                    Text("下载中 ${(state.progress * 100).toInt()}%")
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                }
                is MusicViewModel.DownloadState.Success -> Text("已下载：${state.title}")
                is MusicViewModel.DownloadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                else -> {}
            }
        }
        // The empty message appears above an empty list, which still takes the remaining height.
        if (viewModel.downloadedSongs.isEmpty()) Text("还没有下载的歌曲", Modifier.padding(16.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Playback gets a copy of the song whose directUrl is the local file path, so the
            // saved file is played and the stored record is unchanged.
            items(viewModel.downloadedSongs) { downloaded ->
                ScreenSongRow(downloaded.song, onClick = { viewModel.playSong(downloaded.song.copy(directUrl = downloaded.filePath)) }) {
                    IconButton(onClick = { viewModel.deleteDownloadedSong(downloaded) }) {
                        Icon(Icons.Default.Delete, contentDescription = "删除")
                    }
                }
            }
        }
    }
}
