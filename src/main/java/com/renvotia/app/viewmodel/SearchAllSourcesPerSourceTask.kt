/*
 * Searches a single plugin source and always returns a list: an unsupported search action, a
 * timeout or any exception each produce an empty list, so a caller combining sources gets a result
 * from every task.
 */
package com.renvotia.app.viewmodel

import android.util.Log
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class SearchAllSourcesPerSourceTask(
    private val model: MusicViewModel,
    private val pluginId: String,
    private val source: String,
    private val perSourceTimeout: Long,
    private val keyword: String,
) : suspend (CoroutineScope) -> List<Song> {
    override suspend fun invoke(scope: CoroutineScope): List<Song> {
        return try {
            if (!model.lxPluginManager.sourceSupportsAction(pluginId, source, "search")) return emptyList()
            // The same timeout bounds both the coroutine wait and the plugin call itself.
            val r = withTimeoutOrNull(perSourceTimeout) {
                model.lxPluginManager.search(pluginId, source, keyword, perSourceTimeout)
            }
            // Only the first 8 characters of the plugin id are logged.
            if (r == null) { Log.w("MusicVM", "searchAllSources: plugin=${pluginId.take(8)} source=$source TIMEOUT"); emptyList() } else r
        } catch (e: Exception) {
            Log.w("MusicVM", "searchAllSources: plugin=${pluginId.take(8)} source=$source failed: ${e.message}")
            emptyList()
        }
    }
}
