package com.renvotia.app.data.api

internal object MusicApiServiceFetchNeteasePlaylistDirectCParamClosure : (Long) -> CharSequence {
            override fun invoke(it: Long): CharSequence = "{\"id\":$it}"
        }
