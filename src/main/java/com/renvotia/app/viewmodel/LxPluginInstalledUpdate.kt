/*
 * Dispatched by ImportLxPluginFromUrlBody through withContext(Dispatchers.Main); it hands the
 * loaded entry and its saved file URI to onLxPluginInstalled.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.lx.LxPluginEntry
import kotlinx.coroutines.CoroutineScope

/** 主线程：登记刚安装的插件 */
internal class LxPluginInstalledUpdate(
    private val model: MusicViewModel,
    private val entry: LxPluginEntry,
    private val fileUri: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.onLxPluginInstalled(entry, fileUri)
    }
}
