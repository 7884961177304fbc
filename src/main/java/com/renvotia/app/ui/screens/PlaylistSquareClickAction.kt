/*
 * A no-argument click action that reports the captured playlist's platform and id to the supplied
 * callback.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.api.RecommendPlaylist

internal class PlaylistSquareClickAction(
  private val onPlaylistClick: (String, String) -> Unit,
  private val playlist: RecommendPlaylist,
) : Function0<kotlin.Unit> {
  override fun invoke() {
                                // Platform first, then id.
                                onPlaylistClick(playlist.platform, playlist.playlistId)
                            
  }
}
