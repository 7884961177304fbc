package com.renvotia.app.data.api

internal object MusicApiServiceFetchNeteaseCoversCParamClosure : (Long) -> CharSequence {
            override fun invoke(it: Long): CharSequence = "{\"id\":$it}"
        }
