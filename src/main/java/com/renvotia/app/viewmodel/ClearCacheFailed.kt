/*
 * Shows a toast reporting a cache-clearing failure with the exception's message.
 */
package com.renvotia.app.viewmodel

internal fun MusicViewModel.clearCacheFailed(e: Exception) {
    showToast("清理缓存失败: ${e.message}")
}
