/*
 * Builds the discover page as one lazy column fed by view-model lists, plus small row and scroll
 * helpers used by other screens. DiscoverScreen reads banners, four charts, recommended playlists
 * and user playlists from MusicViewModel. Navigation goes back out through its callbacks, while
 * chart songs are played directly through the view model. rememberSavedScroll creates a scroll
 * state from a position stored in viewModel.scrollStates and writes the current position back
 * through saveScrollState when it leaves composition.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

/**
 * Sections appear in a fixed order: search button, banners, shortcut row, an empty-charts message,
 * each non-empty chart, recommended playlists, then the user's playlists. Every optional section
 * is skipped when its data is empty.
 */
@Composable
fun DiscoverScreen(
    viewModel: MusicViewModel,
    onSearchClick: () -> Unit,
    onPlaylistClick: (Long) -> Unit,
    onHotChartClick: () -> Unit,
    onPlaylistSquareClick: () -> Unit,
    onImportClick: () -> Unit,
    onExternalPlaylistClick: (platform: String, playlistId: String) -> Unit
) {
    // Chart titles are paired with their song lists. The list is rebuilt on each composition, so
    // it always reflects the current view-model lists.
    val charts = listOf(
        "热歌榜" to viewModel.hotChart,
        "飙升榜" to viewModel.risingChart,
        "新歌榜" to viewModel.newChart,
        "原创榜" to viewModel.originalChart
    )
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // The search entry is an outlined button, not a text field; tapping it only calls
            // onSearchClick.
            OutlinedButton(onClick = onSearchClick, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Icon(Icons.Default.Search, contentDescription = null)
                Text("搜索歌曲、歌手", Modifier.padding(start = 8.dp).weight(1f))
            }
        }
        // Banners appear in a horizontal row only when there are any. Each one opens its external
        // playlist using the platform and playlist id from its spec.
        if (viewModel.banners.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                    items(viewModel.banners) { banner ->
                        Column(Modifier.width(240.dp).clickable { onExternalPlaylistClick(banner.spec.platform, banner.spec.playlistId) }) {
                            // The image loads asynchronously through Coil and is cropped to fill
                            // the banner's 240 by 100 dp area.
                            AsyncImage(
                                model = banner.imageUrl,
                                contentDescription = banner.spec.title,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxWidth().height(100.dp)
                            )
                            Text(banner.spec.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        item {
            // Shortcut row. The hot-chart and playlist-square callbacks are also reached from
            // section buttons further down.
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                TextButton(onClick = onHotChartClick) { Text("热歌榜") }
                TextButton(onClick = onPlaylistSquareClick) { Text("歌单广场") }
                TextButton(onClick = onImportClick) { Text("导入歌单") }
            }
        }
        // This is true only when all four charts are empty. The text then shows a loading message
        // while isChartsLoading is true, and otherwise asks the user to check the network or
        // server settings.
        if (charts.all { it.second.isEmpty() }) {
            item {
                Text(
                    if (viewModel.isChartsLoading) "加载中…" else "暂无榜单数据，请检查网络或服务器设置",
                    Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Each chart gets a header and rows only when it has songs, so empty charts leave no
        // trace.
        charts.forEach { (title, songs) ->
            if (songs.isNotEmpty()) {
                item {
                    SectionHeader(title) {
                        // The button is chosen by comparing the title string, so only the first
                        // chart gets a more button, and it calls onHotChartClick. Changing that
                        // title in either place drops the button.
                        if (title == "热歌榜") TextButton(onClick = onHotChartClick) { Text("更多") }
                    }
                }
                // Only the first five songs of each chart are shown, and tapping one plays it
                // through the view model.
                items(songs.take(5)) { song -> ScreenSongRow(song, onClick = { viewModel.playSong(song) }) }
            }
        }
        if (viewModel.recommendPlaylists.isNotEmpty()) {
            item { SectionHeader("推荐歌单") { TextButton(onClick = onPlaylistSquareClick) { Text("歌单广场") } } }
            // Recommended playlists open through the same external callback as banners, using each
            // playlist's platform and playlist id.
            items(viewModel.recommendPlaylists) { playlist ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onExternalPlaylistClick(playlist.platform, playlist.playlistId) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(model = playlist.coverUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(48.dp))
                    Text(playlist.name, Modifier.padding(start = 12.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (viewModel.userPlaylists.isNotEmpty()) {
            item { SectionHeader("我的歌单") {} }
            // User playlists show their name and song count and open by local id through
            // onPlaylistClick.
            items(viewModel.userPlaylists) { playlist ->
                Text(
                    "${playlist.name}（${playlist.songs.size} 首）",
                    Modifier.fillMaxWidth().clickable { onPlaylistClick(playlist.id) }.padding(horizontal = 16.dp, vertical = 10.dp)
                )
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String, action: @Composable RowScope.() -> Unit) {
    // The title takes the remaining width through weight(1f), which pushes the action slot to the
    // end. An empty action lambda gives a bare title.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        action()
    }
}

/** 带返回键的标题行 */
@Composable
internal fun BackTitleBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        // Long titles stay on one line and end with an ellipsis beside the back button.
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 一行歌曲：歌名、歌手 · 平台，点击播放，可带尾部按钮 */
@Composable
internal fun ScreenSongRow(song: Song, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank artist or platform is dropped before joining, so no stray separator appears.
            // With both blank, the second line is empty.
            Text(
                listOf(song.artist, song.platform).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The trailing slot defaults to empty and sits after the text column, which takes the
        // remaining width.
        trailing()
    }
}

/** 列表从 viewModel.scrollStates[key] 记下的位置开始，离开页面时用 saveScrollState 记下当前位置 */
@Composable
internal fun <S : Any> rememberSavedScroll(viewModel: MusicViewModel, key: String, create: (Int, Int) -> S, position: (S) -> Pair<Int, Int>): S {
    // remember is keyed by key, so a new key reads its own saved position. With nothing stored,
    // the state starts at index 0, offset 0; a stored pair (12, 40) gives create(12, 40).
    val state = remember(key) { viewModel.scrollStates[key].let { create(it?.first ?: 0, it?.second ?: 0) } }
    // On dispose, or when key changes, the onDispose lambda still holds the old state and key, so
    // the position is saved under the key it belongs to.
    DisposableEffect(key) { onDispose { position(state).let { (index, offset) -> viewModel.saveScrollState(key, index, offset) } } }
    return state
}

/**
 * Connects rememberSavedScroll to LazyListState, whose constructor takes index and offset in the
 * same order as the saved pair of firstVisibleItemIndex and firstVisibleItemScrollOffset.
 */
@Composable
internal fun rememberSavedListState(viewModel: MusicViewModel, key: String): LazyListState =
    rememberSavedScroll(viewModel, key, ::LazyListState) { it.firstVisibleItemIndex to it.firstVisibleItemScrollOffset }
