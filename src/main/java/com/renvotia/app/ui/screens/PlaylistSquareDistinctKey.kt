/*
 * Key for a playlist: its platform string directly followed by its playlistId, with no separator.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.api.RecommendPlaylist

internal object PlaylistSquareDistinctKey : Function1<RecommendPlaylist, String> {
  override fun invoke(playlist: RecommendPlaylist): String = playlist.platform + playlist.playlistId
}
