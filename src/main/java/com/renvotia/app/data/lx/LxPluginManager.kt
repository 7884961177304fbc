/*
 * Installs, restores and runs JavaScript music-source plugins. Each plugin id maps to one Loaded
 * record in an insertion-ordered map guarded by the instance lock. A script is first started in
 * its own runtime, and only after it reports its sources is it written to disk, registered and
 * indexed. search, musicUrl and lyric resolve a source, send one request through call, and turn
 * the plugin's loosely shaped JSON into Song or result objects. Slow script startup runs outside
 * the lock, while map changes and index writes happen inside it.
 */
package com.renvotia.app.data.lx

import com.renvotia.app.data.model.Song
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Installed LX plugins: one [LxJsRuntime] per plugin, scripts saved as `<id>.js` in [pluginDir] with an
 * `index.json` of the entries so they come back after a restart ([restore]).
 */
class LxPluginManager(
    private val bridgeFactory: () -> QuickJsBridge,
    private val log: (String) -> Unit,
    private val pluginDir: File
) {
    /**
     * actions maps each declared source to the action names it lists. entry and runtime are var so
     * that settings changes and engine restarts can replace them in place.
     */
    private class Loaded(var entry: LxPluginEntry, var runtime: LxJsRuntime, val actions: Map<String, List<String>>, val opts: LxRuntimeOptions)

    /**
     * Insertion order decides the order of plugins() and of the saved index.
     */
    private val loaded = LinkedHashMap<String, Loaded>()
    private val client = OkHttpClient()
    private val indexFile get() = File(pluginDir, "index.json")

    @Synchronized fun plugins(): List<LxPluginEntry> = loaded.values.map { it.entry }

    @Synchronized private fun get(id: String): Loaded = loaded[id] ?: throw IllegalStateException("插件未加载: $id")

    /** Runs [script] in a fresh runtime; installs it only when it registers a handler and sends `inited`. */
    fun loadPluginFromScript(script: String, fileUri: String, opts: LxRuntimeOptions): Result<LxPluginEntry> = runCatching {
        // The id is the first 16 hex characters of the script's SHA-256, so installing the same
        // text again maps to the same id and replaces the earlier plugin.
        val id = MessageDigest.getInstance("SHA-256").digest(script.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        // The existing entry, if any, is passed in so a reinstall keeps its enabled flag and
        // disabled sources. start runs outside the lock because it waits on the script.
        val p = start(id, script, fileUri, opts, synchronized(this) { loaded[id]?.entry })
        pluginDir.mkdirs()
        // The script file is written only after start succeeded, so a failing script leaves the
        // stored copy and the index untouched.
        File(pluginDir, "$id.js").writeText(script)
        synchronized(this) {
            // put returns the plugin previously stored under this id, and its runtime is closed so
            // the replaced engine does not keep running.
            loaded.put(id, p)?.runtime?.close()
            saveIndex()
        }
        log("插件已安装: ${p.entry.name} 音源=${p.entry.sources}")
        p.entry
    }.onFailure { log("插件加载失败: ${it.message}") }

    /** Reloads the plugins saved in [pluginDir]; returns all loaded entries. */
    fun restore(opts: LxRuntimeOptions): List<LxPluginEntry> {
        // A missing or unreadable index is treated as nothing to restore.
        val arr = runCatching { JSONArray(indexFile.readText()) }.getOrNull() ?: return plugins()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val saved = LxPluginEntry(o.getString("id"), o.optString("name"), o.getJSONArray("sources").strings(), o.optBoolean("enabled", true),
                o.optJSONArray("disabledSources")?.strings()?.toSet() ?: emptySet(), o.optString("fileUri"), o.optString("version"), o.optString("description"))
            // Plugins that are already loaded, for example installed before restore ran, are
            // skipped so their runtime is not replaced.
            if (synchronized(this) { saved.id in loaded }) continue
            // Each plugin restores on its own: a failure is logged and the loop goes on. The index
            // is not rewritten here, so a plugin that fails stays listed for the next restore.
            runCatching { start(saved.id, File(pluginDir, "${saved.id}.js").readText(), saved.fileUri, opts, saved) }
                .onSuccess { synchronized(this) { loaded[saved.id] = it } }
                .onFailure { log("恢复插件失败 ${saved.name}: ${it.message}") }
        }
        return plugins()
    }

    /**
     * An unknown id still deletes nothing and rewrites the index.
     */
    @Synchronized fun remove(id: String) {
        loaded.remove(id)?.runtime?.close()
        File(pluginDir, "$id.js").delete()
        saveIndex()
    }

    fun setEnabled(id: String, enabled: Boolean) = update(id) { it.copy(enabled = enabled) }

    fun setSourceEnabled(id: String, source: String, enabled: Boolean) =
        update(id) { it.copy(disabledSources = if (enabled) it.disabledSources - source else it.disabledSources + source) }

    /**
     * An unknown id is ignored. Otherwise the changed entry is stored and the index is rewritten
     * at once.
     */
    @Synchronized private fun update(id: String, change: (LxPluginEntry) -> LxPluginEntry) {
        val p = loaded[id] ?: return
        p.entry = change(p.entry)
        saveIndex()
    }

    @Synchronized fun sourceSupportsAction(pluginId: String, source: String, action: String): Boolean =
        loaded[pluginId]?.actions?.get(source)?.contains(action) == true

    suspend fun search(pluginId: String, source: String, keyword: String, timeoutMs: Long): List<Song> {
        val p = get(pluginId)
        // A blank source or ALL_SOURCES fans out to every declared source that is not disabled and
        // lists search. A named source is used as given, even if it is disabled.
        val sources = if (source.isBlank() || source == ALL_SOURCES) {
            p.entry.sources.filter { it !in p.entry.disabledSources && "search" in p.actions[it].orEmpty() }
        } else listOf(source)
        val songs = mutableListOf<Song>()
        var error: Exception? = null
        for (s in sources) {
            try {
                val res = call(pluginId, s, "search", JSONObject().put("keyword", keyword).put("page", 1).put("limit", 30), timeoutMs)
                // Plugins answer in several shapes. The list is taken from list, data, data.list,
                // or a url string holding a JSON array, in that order; an answer matching none of
                // these counts as no songs.
                val arr = res.optJSONArray("list") ?: res.optJSONArray("data") ?: res.optJSONObject("data")?.optJSONArray("list")
                    ?: res.optString("url").takeIf { it.startsWith("[") }?.let { JSONArray(it) } ?: JSONArray()
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { songs += toSong(it, pluginId, s) }
            } catch (e: Exception) {
                // Cancellation is rethrown so that stopping the coroutine is not logged and
                // swallowed as a source failure.
                if (e is CancellationException) throw e
                error = e
                log("插件搜索失败 source=$s: ${e.message}")
            }
        }
        // Errors surface only when nothing was found. With two sources where one throws and the
        // other returns 5 songs, the 5 songs are returned and the error is only logged; the last
        // error wins.
        if (songs.isEmpty() && error != null) throw error
        return songs
    }

    suspend fun musicUrl(pluginId: String, source: String, song: Song, timeoutMs: Long, quality: String): LxMusicUrlResult {
        val src = resolveSource(pluginId, source, song)
        val res = call(pluginId, src, "musicUrl", JSONObject().put("type", quality).put("musicInfo", musicInfo(song, src)), timeoutMs)
        // The link may be a top-level url or nested under data.url, and a blank result is an
        // error.
        val url = res.optString("url").ifBlank { res.optJSONObject("data")?.optString("url").orEmpty() }
        if (url.isBlank()) throw IllegalStateException("插件未返回播放链接")
        val h = res.optJSONObject("headers")
        // Response headers become a map of name to string value, which is empty when the plugin
        // sends none.
        return LxMusicUrlResult(url, h?.keys()?.asSequence()?.associateWith { h.optString(it) } ?: emptyMap())
    }

    /**
     * Unlike musicUrl, every failure except cancellation, and any blank lyric, yields null instead
     * of an exception.
     */
    suspend fun lyric(pluginId: String, source: String, song: Song, timeoutMs: Long): LxLyricResult? = try {
        val src = resolveSource(pluginId, source, song)
        val res = call(pluginId, src, "lyric", JSONObject().put("musicInfo", musicInfo(song, src)), timeoutMs)
        // The lyric falls back from lyric to lrc, and tlyric is passed through even when empty.
        LxLyricResult(res.optString("lyric").ifBlank { res.optString("lrc") }, res.optString("tlyric"))
            .takeIf { it.lyric.isNotBlank() }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        log("插件歌词失败: ${e.message}")
        null
    }

    private fun start(id: String, script: String, fileUri: String, opts: LxRuntimeOptions, saved: LxPluginEntry?): Loaded {
        val lines = mutableListOf<String>()
        // lines keeps this runtime's log output so an init failure can report the plugin's own
        // error line.
        val runtime = LxJsRuntime(bridgeFactory(), client, opts) { lines += it; log(it) }
        try {
            runtime.loadPluginScript(script)
            // Waits up to 20 rounds of 25 ms, about half a second, running pending JS jobs so that
            // a plugin sending inited from a promise gets to finish.
            repeat(20) { if (runtime.initedPayload == null) { runtime.quickJsBridge.executePendingJobs(); Thread.sleep(25) } }
            val inited = runtime.initedPayload
            // Both inited and a registered handler are required. The error reported is the last
            // logged line mentioning PLUGIN_ERROR or FATAL, or a generic message if there is none.
            if (inited == null || !runtime.hasHandler()) {
                throw IllegalStateException(lines.lastOrNull { "PLUGIN_ERROR" in it || "FATAL" in it } ?: "插件未注册请求处理器或未发送 inited")
            }
            val src = inited.optJSONObject("sources") ?: JSONObject()
            // Every key of inited.sources becomes a source, and one without an actions array is
            // assumed to support only musicUrl.
            val actions = src.keys().asSequence().toList().associateWith { src.optJSONObject(it)?.optJSONArray("actions")?.strings() ?: listOf("musicUrl") }
            if (actions.isEmpty()) throw IllegalStateException("插件未声明音源")
            // Reads a @name, @version or @description tag from the first 4000 characters of the
            // script, taking the text up to the line end or a '*'.
            fun meta(tag: String) = Regex("@$tag[ \\t]+([^\\r\\n*]+)").find(script.take(4000))?.groupValues?.get(1)?.trim().orEmpty()
            val info = inited.optJSONObject("pluginInfo")
            // Header tags take priority over pluginInfo. The name falls back to the last path
            // segment of fileUri and then to a fixed label, and saved settings carry over when
            // given.
            val entry = LxPluginEntry(
                id = id,
                name = meta("name").ifBlank { info?.optString("name").orEmpty() }.ifBlank { fileUri.substringAfterLast('/').ifBlank { "LX插件" } },
                sources = actions.keys.toList(),
                enabled = saved?.enabled ?: true,
                disabledSources = saved?.disabledSources.orEmpty(),
                fileUri = fileUri,
                version = meta("version").ifBlank { info?.optString("version").orEmpty() },
                description = meta("description")
            )
            return Loaded(entry, runtime, actions, opts)
        } catch (e: Exception) {
            // The runtime is closed on any failure so an engine that never finished starting is
            // not left running.
            runtime.close()
            throw e
        }
    }

    private suspend fun call(pluginId: String, source: String, action: String, info: JSONObject, timeoutMs: Long): JSONObject {
        val p = get(pluginId)
        val payload = JSONObject().put("source", source).put("action", action).put("info", info)
        // Timeouts below 1000 ms are raised to 1000 ms, and a null result from the timeout becomes
        // an exception.
        val res = withTimeoutOrNull(timeoutMs.coerceAtLeast(1000)) { withContext(Dispatchers.IO) { p.runtime.runCallRequest(payload) } }
            ?: throw IllegalStateException("插件请求超时 (${timeoutMs}ms)")
        val error = res.optString("error")
        if (error.isNotBlank()) {
            // A timed-out engine is rebuilt empty: start the plugin again for the next call
            if (runCatching { p.runtime.quickJsBridge.evaluateForResult("typeof __lxNativeCallRequest", "lx_check.js") }.getOrNull() != "function") {
                // On success only the runtime is swapped, and the old one is closed; actions and
                // entry stay as they were. A failed restart is ignored, and this call still throws
                // the original error.
                withContext(Dispatchers.IO) { runCatching { start(pluginId, File(pluginDir, "$pluginId.js").readText(), p.entry.fileUri, p.opts, p.entry) } }
                    .onSuccess { p.runtime.close(); p.runtime = it.runtime }
            }
            throw IllegalStateException(error)
        }
        return res
    }

    private fun resolveSource(pluginId: String, source: String, song: Song): String {
        val sources = get(pluginId).entry.sources
        // Tries the requested source, then the song's platform, then that platform's code from
        // PLATFORM_SOURCES, keeping the first one the plugin declares. If none match, the
        // requested source is returned unchanged.
        return listOf(source, song.platform, PLATFORM_SOURCES[song.platform].orEmpty()).firstOrNull { it in sources } ?: source
    }

    private fun musicInfo(song: Song, source: String): JSONObject {
        // Duration is in milliseconds, so 245000 becomes 245 s and the interval "04:05".
        val secs = song.duration / 1000
        // The same platformId is sent under each id key, so a plugin reading any of them finds it.
        return JSONObject().put("name", song.title).put("singer", song.artist).put("albumName", song.album)
            .put("source", source).put("songmid", song.platformId).put("id", song.platformId).put("hash", song.platformId)
            .put("copyrightId", song.platformId).put("img", song.coverUrl).put("interval", "%02d:%02d".format(secs / 60, secs % 60))
            .put("meta", JSONObject().put("songId", song.platformId).put("albumName", song.album).put("picUrl", song.coverUrl))
    }

    private fun toSong(o: JSONObject, pluginId: String, source: String): Song {
        // The first id field that is non-blank and not the text "null" becomes platformId; if
        // there is none, it is empty.
        val pid = listOf("songmid", "id", "hash", "copyrightId", "songId").map { o.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" }.orEmpty()
        val singers = o.optJSONArray("singer")
        // A singer array is joined with '/', using each element's name when it is an object and
        // its string form otherwise.
        val artist = if (singers != null) (0 until singers.length()).joinToString("/") { singers.optJSONObject(it)?.optString("name") ?: singers.optString(it) }
            else o.optString("singer").ifBlank { o.optString("artist") }
        val interval = o.optString("interval")
        // A colon interval is folded base 60 into seconds and then milliseconds: "3:25" gives
        // 205000 and "1:02:03" gives 3723000, with non-numeric parts counting as 0. Otherwise a
        // number from 1 to 9999 is taken as seconds (240 gives 240000), and other values are kept
        // as they are.
        val duration = if (":" in interval) interval.split(":").fold(0L) { acc, s -> acc * 60 + (s.trim().toLongOrNull() ?: 0L) } * 1000
            else o.optLong("duration").let { if (it in 1 until 10_000) it * 1000 else it }
        // The id is the String hashCode of plugin/source/platformId widened to Long, so it is
        // stable across runs but only 32 bits wide.
        return Song(
            id = "$pluginId/$source/$pid".hashCode().toLong(),
            title = o.optString("name").ifBlank { o.optString("title") },
            artist = artist,
            album = o.optString("albumName").ifBlank { o.optString("album") },
            duration = duration,
            coverUrl = o.optString("img").ifBlank { o.optString("pic") }.ifBlank { o.optString("coverUrl") },
            platform = source,
            platformId = pid,
            lxPluginId = pluginId
        )
    }

    /**
     * Both callers hold the instance lock, and the whole file is rewritten from the loaded map
     * each time.
     */
    private fun saveIndex() {
        val arr = JSONArray()
        loaded.values.map { it.entry }.forEach { e ->
            arr.put(JSONObject().put("id", e.id).put("name", e.name).put("sources", JSONArray(e.sources)).put("enabled", e.enabled)
                .put("disabledSources", JSONArray(e.disabledSources.toList())).put("fileUri", e.fileUri)
                .put("version", e.version).put("description", e.description))
        }
        pluginDir.mkdirs()
        indexFile.writeText(arr.toString())
    }

    private fun JSONArray.strings(): List<String> = List(length()) { optString(it) }

    companion object {
        const val ALL_SOURCES = "__all__"
        /**
         * Maps app platform names to the source codes that plugins declare, for use in
         * resolveSource.
         */
        private val PLATFORM_SOURCES = mapOf("酷我" to "kw", "酷狗" to "kg", "QQ音乐" to "tx", "网易云" to "wy")
    }
}
