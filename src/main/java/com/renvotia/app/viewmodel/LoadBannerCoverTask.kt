/*
 * Looks up the playlist behind one banner spec and copies its cover URL into the banner at the
 * given index. It replaces model.banners with a modified copy instead of mutating the list in
 * place, and it logs any failure rather than rethrowing it.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.api.MusicApiService
import kotlinx.coroutines.CoroutineScope

/** 获取歌单封面并填入对应Banner（仅当其图片为空） */
internal class LoadBannerCoverTask(
    private val spec: MusicViewModel.BannerSpec,
    private val model: MusicViewModel,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = MusicApiService.fetchPlaylistImport(spec.platform, spec.playlistId)
            val coverUrl = result?.coverUrl.orEmpty()
            if (coverUrl.isNotBlank()) {
                val updated = model.banners.toMutableList()
                // Bounds and blankness are checked against the current banners after the network
                // call, so a shortened list or an image set in the meantime is left alone.
                if (index < updated.size && updated[index].imageUrl.isBlank()) {
                    updated[index] = updated[index].copy(imageUrl = coverUrl)
                    model.banners = updated
                }
            }
        } catch (e: Exception) {
            Log.w("MusicVM", "Banner封面加载失败[${spec.title}]: ${e.message}")
        }
    }
}
