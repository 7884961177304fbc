/*
 * Runs MusicApiService.searchNeteaseDirect with the encoded and raw keyword. Any exception is
 * logged as a warning and becomes an empty list.
 */
package com.renvotia.app.data.api

import android.util.Log

import com.renvotia.app.data.model.Song

import kotlinx.coroutines.CoroutineScope

internal class SearchNeteaseDirectTask(
    private val encoded: String,
    private val keyword: String,
) : suspend (CoroutineScope) -> List<Song> {
    override suspend fun invoke(scope: CoroutineScope): List<Song> = try {
        MusicApiService.searchNeteaseDirect(encoded, keyword)
    } catch (e: Exception) {
        Log.w("MusicAPI", "网易云搜索失败: ${e.message}")
        emptyList()
    }
}
