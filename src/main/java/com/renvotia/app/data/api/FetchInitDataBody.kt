/*
 * Fetches the four startup charts in one server call and returns InitData. It returns null when
 * the body is missing or empty, the code is not 200, data is absent, or any exception occurs.
 */
package com.renvotia.app.data.api

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class FetchInitDataBody : suspend (CoroutineScope) -> MusicApiService.InitData? {

    override suspend fun invoke(scope: CoroutineScope): MusicApiService.InitData? = try {
        MusicApiService.serverGet("/api/init")?.takeIf { it.isNotEmpty() }?.let { body ->
            val json = JSONObject(body)
            // A missing code reads as 0 and is rejected like any other non-200 code.
            if (json.optInt("code", 0) != 200) return@let null
            val data = json.optJSONObject("data") ?: return@let null
            MusicApiService.InitData(
                hotChart      = parseChart(data, "hotChart"),
                risingChart   = parseChart(data, "risingChart"),
                newChart      = parseChart(data, "newChart"),
                originalChart = parseChart(data, "originalChart")
            )
        }
    } catch (e: Exception) {
        Log.e("MusicAPI", "批量初始化数据获取失败", e)
        null
    }
}

private fun parseChart(data: JSONObject, key: String): List<Song> {
    val arr = data.optJSONArray(key) ?: return emptyList()
    // Re-wraps the chart array under a data key and serializes it, so parseSongArray gets a body
    // string. A missing key gives an empty chart rather than failing the whole InitData.
    val wrapper = JSONObject().put("data", arr)
    return MusicApiService.parseSongArray(wrapper.toString())
}
