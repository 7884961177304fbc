/*
 * Loads the hot chart on entry, lists its songs and plays a song when it is tapped.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

@Composable
fun HotChartScreen(viewModel: MusicViewModel, onBack: () -> Unit) {
    // Keyed on Unit, the load starts once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadHotChart() }
    Column(Modifier.fillMaxSize()) {
        BackTitleBar("热歌榜", onBack)
        val songs = viewModel.hotChartSongs
        if (songs.isEmpty()) {
            // When there are no songs, the text tells loading apart from an empty result.
            Text(if (viewModel.isChartsLoading) "加载中…" else "暂无榜单数据", Modifier.padding(16.dp))
        }
        // The scroll position is saved under the fixed key hot_chart.
        LazyColumn(Modifier.weight(1f), rememberSavedListState(viewModel, "hot_chart")) {
            items(songs) { song -> ScreenSongRow(song, onClick = { viewModel.playSong(song) }) }
        }
    }
}
