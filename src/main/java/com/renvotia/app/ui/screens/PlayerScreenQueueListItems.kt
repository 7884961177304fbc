/*
 * Builds the rows of the playback queue inside a lazy list. It adds one row per queued song,
 * showing its 1-based position, title and artist, and then a trailing clear-queue item. The row
 * whose platform and platformId both equal those of the view model's current song gets a grey
 * background and bold, accented text. Tapping a row plays that song and hides the queue through
 * PlayerScreenQueuePlaySongClick, and the close button removes the song through
 * PlayerScreenQueueRemoveSongClick. Rows are built from the list passed to the constructor, not
 * from fresh reads of viewModel.queue.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvotia.app.data.model.Song
import com.renvotia.app.ui.theme.NebulaViolet
import com.renvotia.app.viewmodel.MusicViewModel

internal class PlayerScreenQueueListItems(
    private val queue: List<Song>,
    private val viewModel: MusicViewModel,
    private val showQueue: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        val items = queue
        // The key is null, so Compose keys rows by position. Removing a song therefore shifts the
        // state of every later row to its new index.
        lazyColumn.items(
            count = items.size,
            key = null,
            contentType = PlayerScreenQueueContentType(items),
            itemContent = { index ->
                val song = items[index]
                // Negated match: true when this row is not the song currently playing
                val isNotCurrent =
                    viewModel.currentSong?.platformId != song.platformId || viewModel.currentSong?.platform != song.platform
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (!isNotCurrent) Color(0xFF333333) else Color.Transparent)
                        .clickable(onClick = PlayerScreenQueuePlaySongClick(viewModel, song, showQueue))
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows index + 1, so the first queued song reads 1. The fixed 36.dp width
                    // keeps titles aligned across rows with one- and two-digit numbers.
                    Text(
                        (index + 1).toString(),
                        color = if (!isNotCurrent) NebulaViolet else Color.White.copy(alpha = 0.5f),
                        fontWeight = if (!isNotCurrent) FontWeight.Bold else FontWeight.Normal,
                        fontSize = 16.sp,
                        modifier = Modifier.width(36.dp)
                    )
                    // weight(1f) gives the text column all the width left after the number and the
                    // close button. A long title or artist is ellipsized on one line instead of
                    // pushing the button out of the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            song.title,
                            color = if (!isNotCurrent) Color.White else Color.White.copy(alpha = 0.85f),
                            fontWeight = if (!isNotCurrent) FontWeight.Bold else FontWeight.Medium,
                            fontSize = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Text(
                            song.artist,
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Unlike tapping the row, removing a song leaves the queue open.
                    IconButton(
                        onClick = PlayerScreenQueueRemoveSongClick(viewModel, song),
                        modifier = Modifier.size(32.dp),
                        content = { Icon(Icons.Filled.Close, contentDescription = "移除", tint = Color.White.copy(alpha = 0.5f)) }
                    )
                }
            }
        )
        // Added as a separate item after all song rows, so it stays at the bottom, and it is still
        // shown when the queue is empty and no song rows exist.
        lazyColumn.item { PlayerScreenClearQueueItem(viewModel)(this) }
    }
}
