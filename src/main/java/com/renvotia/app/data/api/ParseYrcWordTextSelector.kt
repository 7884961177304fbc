/*
 * Maps a lyric word to its text, shaped as joinToString's transform.
 */
package com.renvotia.app.data.api

import com.renvotia.app.data.model.LyricWord

internal object ParseYrcWordTextSelector : (LyricWord) -> CharSequence {
    override fun invoke(word: LyricWord): CharSequence = word.text
}
