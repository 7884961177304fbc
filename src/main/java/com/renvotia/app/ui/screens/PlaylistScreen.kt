/*
 * Switches between the list of user playlists and one playlist's detail within the same screen,
 * with openId as the only navigation state. A null openId shows the list, and a playlist id shows
 * PlaylistDetailScreen. openId is kept with rememberSaveable, so the open playlist survives
 * configuration changes. The create-dialog flag uses plain remember and resets. Creating a
 * playlist reuses CreatePlaylistDialog from the Mine dialogs.
 */
package com.renvotia.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

/** “歌单”页：我的歌单列表，新建歌单；点开的歌单在本页内显示详情（路由没有导航回调）。 */
@Composable
fun PlaylistScreen(viewModel: MusicViewModel) {
    var openId by rememberSaveable { mutableStateOf<Long?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val id = openId
    if (id != null) {
        // Registered only while a playlist is open, so system back returns to the list. On the
        // list itself, back falls through to outer handlers.
        BackHandler { openId = null }
        PlaylistDetailScreen(viewModel, id, onBack = { openId = null })
    } else {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("我的歌单", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = { showCreate = true }) { Icon(Icons.Default.Add, contentDescription = "新建歌单") }
            }
            // The hint shows when there are no playlists; the empty LazyColumn below still takes
            // the remaining space.
            if (viewModel.userPlaylists.isEmpty()) {
                Text("还没有歌单，点右上角“+”新建", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(Modifier.weight(1f)) {
                // Each row opens its playlist by id and shows the current song count.
                items(viewModel.userPlaylists) { playlist ->
                    Column(Modifier.fillMaxWidth().clickable { openId = playlist.id }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(playlist.name)
                        Text("${playlist.songs.size} 首", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
    // Composed outside the if/else, so the dialog shows whenever showCreate is true, whichever
    // view is active.
    if (showCreate) CreatePlaylistDialog(viewModel = viewModel, onDismiss = { showCreate = false })
}
