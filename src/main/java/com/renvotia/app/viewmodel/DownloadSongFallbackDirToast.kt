/*
 * Suspend step that shows a toast saying storage permission was lacking, so the download was saved
 * in the app directory instead.
 */
package com.renvotia.app.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class DownloadSongFallbackDirToast(
    private val viewModel: MusicViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.showToast("存储权限不足，已保存到应用目录，请在设置中授予存储权限")
    }
}
