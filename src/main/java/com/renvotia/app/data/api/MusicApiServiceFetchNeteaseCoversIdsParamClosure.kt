package com.renvotia.app.data.api

internal object MusicApiServiceFetchNeteaseCoversIdsParamClosure : (Long) -> CharSequence {
            override fun invoke(it: Long): CharSequence = it.toString()
        }
