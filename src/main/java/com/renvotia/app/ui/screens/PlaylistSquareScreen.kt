/*
 * Shows official playlists in a three-column scrolling grid under a back title bar. While the
 * official list is empty, it shows recommended playlists instead. Playlists with the same platform
 * plus playlistId are dropped, keeping the first one, and that same key identifies the grid items.
 * Each cell shows a square, cropped cover with a name of up to two lines, and tapping a cell goes
 * to onPlaylistClick.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.renvotia.app.data.api.RecommendPlaylist
import com.renvotia.app.viewmodel.MusicViewModel

@Composable
fun PlaylistSquareScreen(viewModel: MusicViewModel, onBack: () -> Unit, onPlaylistClick: (String, String) -> Unit) {
    // Keyed on Unit, so this runs once when the screen enters composition. It asks for a load only
    // if no official playlists are held yet.
    LaunchedEffect(Unit) { if (viewModel.officialPlaylists.isEmpty()) viewModel.loadOfficialPlaylists() }
    // Falls back to recommendPlaylists while officialPlaylists is empty. The grid switches to the
    // official list on the first recomposition after that list is filled.
    val playlists: List<Any?> = viewModel.officialPlaylists.ifEmpty { viewModel.recommendPlaylists }
        .distinctBy(PlaylistSquareDistinctKey)
    Column(Modifier.fillMaxSize()) {
        BackTitleBar("歌单广场", onBack)
        if (playlists.isEmpty()) Text("暂无歌单", Modifier.padding(16.dp))
        // rememberSavedScroll gets the key playlist_square and a function that records the first
        // visible index and its pixel offset.
        val gridState = rememberSavedScroll(viewModel, "playlist_square", ::LazyGridState) { it.firstVisibleItemIndex to it.firstVisibleItemScrollOffset }
        LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.weight(1f).padding(horizontal = 8.dp), state = gridState) {
            items(
                count = playlists.size,
                key = PlaylistItemsKey({ PlaylistSquareDistinctKey(it as RecommendPlaylist) }, playlists),
                contentType = PlaylistItemsContentType(PlaylistItemsDefaultContentType, playlists),
                itemContent = PlaylistItemContent(playlists, onPlaylistClick)
            )
        }
    }
}

@Composable
fun PlaylistGridItem(playlist: RecommendPlaylist, onClick: () -> Unit) {
    Column(Modifier.padding(6.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = playlist.coverUrl,
            contentDescription = playlist.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
        )
        Text(playlist.name, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
