package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.renvotia.app.data.api.RecommendPlaylist

// Grid item content: renders the playlist at the given index and forwards clicks.
public fun PlaylistItemContent(
  items: List<Any?>,
  onPlaylistClick: (String, String) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val playlist = items[index] as RecommendPlaylist
                            PlaylistGridItem(
                                playlist = playlist,
                                onClick = PlaylistSquareClickAction(onPlaylistClick, playlist)
                            )
                        
}
