/*
 * Downloads a song's cover image on the IO dispatcher with the shared OkHttp client and returns
 * the bytes together with a MIME type. Any exception, including one thrown by Request.Builder for
 * an invalid coverUrl, yields null rather than propagating.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal class DownloadSongCoverRequest(
    private val target: Song
) : suspend (CoroutineScope) -> Pair<ByteArray, String>? {
    override suspend fun invoke(scope: CoroutineScope): Pair<ByteArray, String>? =
        withContext(Dispatchers.IO) {
            // Cover bytes and their MIME type, or null on any failure
            try {
                val coverReq = Request.Builder().url(target.coverUrl)
                    .header("User-Agent", "Mozilla/5.0").build()
                val r = MusicApiService.sharedClient().newCall(coverReq).execute()
                if (r.isSuccessful) {
                    val bytes = r.body?.bytes()
                    // Falls back to image/jpeg when the response declares no Content-Type.
                    val mime = r.body?.contentType()?.toString() ?: "image/jpeg"
                    // The body is fully read before close, and both branches close the response so
                    // the connection is released.
                    r.close()
                    if (bytes != null) Pair(bytes, mime) else null
                } else {
                    r.close()
                    null
                }
            } catch (_: Exception) { null }
        }
}
