/*
 * Packages a keyword query as a suspend function that, when invoked, returns the songs from
 * MusicApiService.searchByKeyword for that query.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope

/**
 * 标准关键词搜索。
 */
internal class KeywordSearch(
    private val query: String
) : suspend (CoroutineScope) -> List<Song> {
    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        return MusicApiService.searchByKeyword(query)
    }
}
