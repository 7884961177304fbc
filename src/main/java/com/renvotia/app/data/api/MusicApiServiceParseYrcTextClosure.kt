package com.renvotia.app.data.api

import com.renvotia.app.data.model.LyricWord

internal object MusicApiServiceParseYrcTextClosure : (LyricWord) -> CharSequence {
    override fun invoke(it: LyricWord): CharSequence = it.text
}
