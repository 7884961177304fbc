/*
 * Draws one playlist row, taken from the shared playlists list by index, labelled with its name
 * and song count. A playlist named Road holding 12 songs shows as "Road（12首）", and a tap anywhere
 * on the row runs PlayerScreenAddSongToPlaylistClick.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.data.model.Song
import com.renvotia.app.viewmodel.MusicViewModel

/** “添加到歌单”对话框里的一行歌单，点击把歌曲加入该歌单。 */
internal class PlayerScreenAddToPlaylistRowItem(
    private val playlists: List<Playlist>,
    private val viewModel: MusicViewModel,
    private val song: Song,
    private val showAddToPlaylist: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index comes from a LazyColumn sized by this same list, which keeps it within bounds.
        val playlist = playlists[index]
        // fillMaxWidth before clickable makes the full row width tappable, and padding after
        // clickable keeps the 12dp vertical padding inside the tap target.
        Text(
            "${playlist.name}（${playlist.songs.size}首）",
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = PlayerScreenAddSongToPlaylistClick(viewModel, playlist, song, showAddToPlaylist))
                .padding(vertical = 12.dp)
        )
    }
}
