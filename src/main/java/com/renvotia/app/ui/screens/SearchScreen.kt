/*
 * Search screen with a query field and search button above a lazy list that shows either the
 * search history or the online results. Results can be narrowed by a platform chip and reordered
 * by title, artist or duration. Both steps run again over viewModel.onlineResults on every
 * recomposition. Each result row plays its song on tap and has a menu for play next, favorite, add
 * to playlist and download, with the playlist choice shown in its own dialog. The local searched
 * flag decides when the not-found message appears.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

/**
 * Sort labels. Index 0 is the default and keeps results in the order onlineResults gives them; the
 * other three must match the branches of the when below.
 */
private val SORT_MODES = listOf("默认", "歌名", "歌手", "时长")

@Composable
fun SearchScreen(viewModel: MusicViewModel, onBack: () -> Unit) {
    // Platform filter; 全部 means no filter and is also the first chip.
    val selectedPlatform = remember { mutableStateOf("全部") }
    val selectedSortMode = remember { mutableStateOf(SORT_MODES[0]) }
    // True once a search has started and false again after any edit to the query; it controls when
    // the not-found message is shown.
    var searched by remember { mutableStateOf(false) }
    // Sets searched whenever isSearching turns true, so searches not started through this screen's
    // search lambda also count.
    LaunchedEffect(viewModel.isSearching) { if (viewModel.isSearching) searched = true }
    val results = viewModel.onlineResults
    // Chip list: 全部 first, then each non-blank platform once, in order of first appearance. For
    // example, results from A, B, A give 全部, A, B.
    val platforms = listOf("全部") + results.map { it.platform }.filter { it.isNotBlank() }.distinct()
    // Resets the filter to all whenever the results list changes, so a filter left over from an
    // earlier search cannot hide every new result.
    LaunchedEffect(results) { selectedPlatform.value = "全部" }
    val filtered = if (selectedPlatform.value == "全部") results else results.filter { it.platform == selectedPlatform.value }
    // sortedBy is stable, so songs with equal keys keep their order from filtered; 默认 leaves
    // filtered unchanged.
    val sortedResults = when (selectedSortMode.value) {
        "歌名" -> filtered.sortedBy { it.title }
        "歌手" -> filtered.sortedBy { it.artist }
        "时长" -> filtered.sortedBy { it.duration }
        else -> filtered
    }
    // Trims the query and ignores blank input. It sets searched before starting the online search.
    val search = {
        val q = viewModel.searchQuery.trim()
        if (q.isNotEmpty()) {
            searched = true
            viewModel.performOnlineSearch(q)
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            // Any edit clears searched, which hides the not-found message until the next search.
            TextField(
                value = viewModel.searchQuery,
                onValueChange = { searched = false; viewModel.updateSearchQuery(it) },
                placeholder = { Text("搜索歌曲、歌手") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = search) { Text("搜索") }
        }
        if (viewModel.isSearching) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // When an error is shown, the not-found message is not, because that message requires
        // searchError to be null.
        viewModel.searchError?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f), rememberSavedListState(viewModel, "search")) {
            // With no results, the list shows the not-found message and the search history. With
            // results, it shows platform chips, sort chips, a header and the rows.
            if (results.isEmpty()) {
                // Shown only after a search has finished with nothing found and no error, that is,
                // searched true, isSearching false and searchError null.
                if (searched && !viewModel.isSearching && viewModel.searchError == null) {
                    item { Text("没有找到相关歌曲", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                if (viewModel.searchHistory.isNotEmpty()) {
                    item { with(SearchHistoryHeader(viewModel)) { Content() } }
                    items(viewModel.searchHistory) { keyword ->
                        Text(
                            keyword,
                            Modifier.fillMaxWidth().clickable(onClick = SearchKeywordClick(viewModel, keyword)).padding(horizontal = 16.dp, vertical = 10.dp)
                        )
                    }
                }
            } else {
                item { PlatformRowItem(platforms, viewModel, selectedPlatform)(this) }
                // Sort chip row. The chip equal to selectedSortMode is drawn as selected, and a
                // click hands its label to SortModeClickLambda.
                item {
                    Row(Modifier.padding(horizontal = 16.dp)) {
                        SORT_MODES.forEach { mode ->
                            FilterChip(
                                selected = selectedSortMode.value == mode,
                                onClick = SortModeClickLambda(mode, selectedSortMode),
                                label = { Text(mode) },
                                modifier = Modifier.padding(end = 8.dp)
                            )
                        }
                    }
                }
                item { SortedResultsHeaderItem(sortedResults, viewModel)(this) }
                // Rows come from sortedResults, so both the platform filter and the sort mode
                // apply.
                items(sortedResults) { song -> OnlineResultItem(viewModel, song) }
            }
        }
    }
}

/** 搜索结果一行：点击播放；菜单里有下一首播放、收藏、添加到歌单、下载。 */
@Composable
internal fun OnlineResultItem(viewModel: MusicViewModel, song: Song) {
    // Menu and playlist-picker visibility are kept per row, so opening one row's menu leaves the
    // others closed.
    val showMenu = remember { mutableStateOf(false) }
    val showPlaylistPicker = remember { mutableStateOf(false) }
    // Tapping the row body plays the song. The trailing slot holds the more-options button and its
    // menu.
    ScreenSongRow(song, onClick = { viewModel.playSong(song) }) {
        Box {
            IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                DropdownMenuItem(text = { Text("下一首播放") }, onClick = OnlineResultItemPlayNextClick(viewModel, song, showMenu))
                DropdownMenuItem(
                    text = { Text(if (viewModel.isFavorite(song)) "取消收藏" else "收藏") },
                    onClick = OnlineResultItemToggleFavoriteClick(viewModel, song, showMenu)
                )
                DropdownMenuItem(text = { Text("添加到歌单") }, onClick = OnlineResultItemShowPlaylistPickerClick(showPlaylistPicker, showMenu))
                DropdownMenuItem(text = { Text("下载") }, onClick = OnlineResultItemDownloadClick(viewModel, song, showMenu))
            }
        }
    }
    // An AlertDialog with an empty confirm slot. Picking a playlist goes through
    // OnlineResultItemAddToPlaylistClick, while cancel or dismiss only hides the dialog.
    if (showPlaylistPicker.value) {
        AlertDialog(
            onDismissRequest = { showPlaylistPicker.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showPlaylistPicker.value = false }) { Text("取消") } },
            title = { Text("添加到歌单") },
            text = {
                if (viewModel.userPlaylists.isEmpty()) {
                    Text("还没有歌单，请先在“歌单”页新建")
                } else {
                    LazyColumn {
                        items(viewModel.userPlaylists) { playlist ->
                            Text(
                                playlist.name,
                                Modifier.fillMaxWidth()
                                    .clickable(onClick = OnlineResultItemAddToPlaylistClick(viewModel, playlist, song, showPlaylistPicker))
                                    .padding(vertical = 12.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        )
    }
}

/** 清空搜索历史（搜索历史标题行的删除按钮）。 */
internal class ClearSearchHistory(private val viewModel: MusicViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearSearchHistory()
    }
}
