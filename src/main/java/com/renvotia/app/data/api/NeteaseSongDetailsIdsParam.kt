/*
 * Maps a Long id to its decimal text, matching joinToString's transform type.
 */
package com.renvotia.app.data.api

internal object NeteaseSongDetailsIdsParam : (Long) -> CharSequence {
            override fun invoke(id: Long): CharSequence = id.toString()
        }
