package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song

internal object MusicViewModelLoadHotChartSnapshotKeyClosure1x1 : (Song) -> CharSequence {
    override fun invoke(it: Song) = "${it.platform}:${it.platformId}:${it.id}"
}
