/*
 * Downloads an LX plugin script over HTTPS, caps its size at 2 MiB, and passes its SHA-256 hex to
 * ensurePluginHashAllowed, which must not throw for the install to go on. The script is then saved
 * under filesDir/lx_plugins, loaded into the plugin manager, and registered on the main thread.
 * Every failure along the way, from a non-HTTPS URL to a load error, comes back as Result.failure
 * instead of being thrown.
 */
package com.renvotia.app.viewmodel

import android.app.Application
import android.net.Uri
import com.renvotia.app.data.lx.LxRuntimeOptions
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 从远程URL下载并安装LX插件脚本。
 */
internal class ImportLxPluginFromUrlBody(
    private val url: String,
    private val model: MusicViewModel,
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        return try {
            if (!url.startsWith("https://")) throw IllegalArgumentException("仅支持HTTPS插件URL")
            // 2 * 1024 * 1024 = 2,097,152 bytes, used for both the declared-length check and the
            // streaming check.
            val maxBytes = 2 * 1024 * 1024L
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0")
                .build()
            // Uses a new OkHttpClient rather than the shared one, and use closes the response on
            // every path, including the throws inside.
            val scriptBytes = OkHttpClient().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("下载失败: HTTP ${resp.code}")
                val body = resp.body ?: throw IllegalStateException("下载内容为空")
                // contentLength is -1 when the server does not declare a length, so this check
                // only rejects sizes declared up front; the loop below enforces the cap for
                // everything else.
                if (body.contentLength() > maxBytes) throw IllegalArgumentException("插件大小不能超过2MB")
                body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val read = input.read(buf)
                        if (read <= 0) break
                        total += read
                        // Counts bytes as they arrive, so a body that omits or understates its
                        // length still stops just past 2 MiB instead of being buffered whole.
                        if (total > maxBytes) throw IllegalArgumentException("插件大小不能超过2MB")
                        output.write(buf, 0, read)
                    }
                    output.toByteArray()
                }
            }
            val script = String(scriptBytes, Charsets.UTF_8)
            // The hash covers the raw downloaded bytes and is checked before anything is written,
            // so a rejected script never reaches the plugin directory.
            model.ensurePluginHashAllowed(model.sha256Hex(scriptBytes), script)
            val dir = File(model.getApplication<Application>().filesDir, "lx_plugins")
            if (!dir.exists()) dir.mkdirs()
            // Takes the last path segment without its query and replaces any character outside
            // A-Z, a-z, 0-9, dot, underscore and hyphen with an underscore; e.g.
            // .../my%20plugin.js?v=2 becomes my_20plugin.js. A name not ending in .js falls back
            // to plugin_<millis>.js, and writeText overwrites any existing file with the same
            // name.
            val fileName = url.substringAfterLast('/')
                .substringBefore('?')
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .let { if (it.endsWith(".js") && it.isNotBlank()) it else null }
                ?: "plugin_${System.currentTimeMillis()}.js"
            val localFile = File(dir, fileName)
            localFile.writeText(script, Charsets.UTF_8)
            val fileUri = Uri.fromFile(localFile).toString()

            val runtimeOpts = LxRuntimeOptions(
                model.lxTimeoutMs,
                model.lxAllowHttp,
            )
            // getOrThrow turns a load failure into an exception, which the catch below returns as
            // Result.failure.
            val entry = model.lxPluginManager.loadPluginFromScript(script, fileUri, runtimeOpts).getOrThrow()
            // The state update runs on Main through LxPluginInstalledUpdate, which hands the entry
            // and the file URI to onLxPluginInstalled.
            withContext(Dispatchers.Main, LxPluginInstalledUpdate(model, entry, fileUri))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
