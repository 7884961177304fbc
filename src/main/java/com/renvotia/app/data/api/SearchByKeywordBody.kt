/*
 * Searches songs for a keyword by preferring the app's server and falling back to direct
 * per-platform search, caching any non-empty result. Control runs in this order: feature flag,
 * cache lookup, server health check, server query, then direct search when the server is skipped,
 * fails or returns nothing. Server outcomes update the shared health state through
 * markServerHealthy and markServerFailed. Any exception ends in an empty list.
 */
package com.renvotia.app.data.api

import android.util.Log

import com.renvotia.app.data.RemoteConfig
import com.renvotia.app.data.model.Song

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request

// ==================== 搜索: 统一入口 ====================

/** 按关键词搜索（所有平台聚合，服务器优先直连兜底） */
internal class SearchByKeywordBody(
    private val keyword: String,
) : suspend (CoroutineScope) -> List<Song> {
    override suspend fun invoke(scope: CoroutineScope): List<Song> = try {
        if (!RemoteConfig.featureSearch) {
            emptyList()
        } else {
            // The key holds the raw keyword, so queries that differ only in case or spacing are
            // cached separately.
            val cacheKey = "s:$keyword"
            MusicApiService.cacheGet<List<Song>>(MusicApiService.searchCache, cacheKey) ?: run {
                val result = if (MusicApiService.isServerAvailable()) {
                    val serverResult = try {
                        // The keyword is URL-encoded as UTF-8 so spaces and non-ASCII characters
                        // survive in the query string.
                        val encoded = URLEncoder.encode(keyword, "UTF-8")
                        val url = MusicApiService.buildServerUrl(
                            MusicApiService.preferredServerUrl,
                            "/api/search?keyword=$encoded",
                        )
                        val request = MusicApiService.attachServerAuthHeaders(
                            Request.Builder().url(url),
                            true,
                        ).build()
                        // use closes the response whether parsing succeeds or throws.
                        MusicApiService.searchClient.newCall(request).execute().use { response ->
                            val body = response.body?.string()
                            if (response.isSuccessful && body != null) {
                                MusicApiService.markServerHealthy(MusicApiService.preferredServerUrl)
                                // Filtering happens after parsing, so a reply holding only
                                // disabled platforms counts as empty and leads to direct search.
                                MusicApiService.parseSongArray(body).filter { RemoteConfig.isPlatformEnabled(it.platform) }
                            } else {
                                MusicApiService.markServerFailed()
                                emptyList()
                            }
                        }
                    } catch (e: Exception) {
                        MusicApiService.markServerFailed()
                        Log.w(
                            "MusicAPI",
                            "服务端搜索失败(${MusicApiService.serverConsecutiveFailures.get()}次), 直连搜索: ${e.message}",
                        )
                        emptyList()
                    }

                    // An empty server list, whether from a failure or from filtering, falls
                    // through to direct search.
                    if (serverResult.isNotEmpty()) {
                        Log.d("MusicAPI", "搜索(server) \"$keyword\": ${serverResult.size}首")
                        serverResult
                    } else {
                        val direct = MusicApiService.searchDirectAllPlatforms(keyword)
                        Log.d("MusicAPI", "搜索(direct) \"$keyword\": ${direct.size}首")
                        direct
                    }
                } else {
                    Log.d("MusicAPI", "服务器已熔断, 直接走直连搜索")
                    val direct = MusicApiService.searchDirectAllPlatforms(keyword)
                    Log.d("MusicAPI", "搜索(direct) \"$keyword\": ${direct.size}首")
                    direct
                }

                // Only non-empty results are stored, so an empty search is retried on the next
                // call.
                if (result.isNotEmpty()) {
                    MusicApiService.cacheSet(MusicApiService.searchCache, cacheKey, result, 300_000L)
                }
                result
            }
        }
    } catch (e: Exception) {
        Log.e("MusicAPI", "搜索失败", e)
        emptyList()
    }
}
