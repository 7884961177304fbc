package com.renvotia.app.ui.screens

import com.renvotia.app.data.api.RecommendPlaylist

internal object PlaylistSquareScreen1 : Function1<RecommendPlaylist, String> {
  override fun invoke(it: RecommendPlaylist): String = it.platform + it.playlistId
}
