/*
 * Shows a toast confirming that the cache has been cleared.
 */
package com.renvotia.app.viewmodel

internal fun MusicViewModel.clearCacheDone() {
    showToast("缓存已清理")
}
