/*
 * Loads a test plugin script into LxPluginManager, backed by a real QuickJS bridge and a temporary
 * directory. The script is prefixed with a global holding this run's StubServer address. The first
 * test drives the whole cycle: load, per-source actions, search, play URL, lyric, a direct run in
 * LxJsRuntime, toggles, restore by a fresh manager from the same directory, and removal. Further
 * tests check that broken scripts are refused, logged and not persisted, and that plain-HTTP
 * requests fail when the options forbid them.
 */
package com.renvotia.app.data.lx

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LxPluginManagerTest {
    private lateinit var script: String
    private lateinit var dir: File
    /**
     * The second argument allows plain http; the last test passes false to show the refusal.
     */
    private val opts = LxRuntimeOptions(10_000, true)
    /**
     * Collects every log line the managers emit; the failure test checks these.
     */
    private val logs = mutableListOf<String>()

    @Before
    fun setUp() {
        val port = StubServer.start(0)
        // The global is set before the plugin source runs, so the plugin's requests reach the port
        // chosen for this run.
        script = "globalThis.__STUB_BASE__ = 'http://127.0.0.1:$port';\n" +
            javaClass.getResource("/lx/test-plugin.js")!!.readText()
        dir = Files.createTempDirectory("lx_plugins").toFile()
    }

    @After
    fun tearDown() = StubServer.stop()

    /**
     * Each call builds a new manager over the same directory, so a later manager sees only what an
     * earlier one stored there.
     */
    private fun manager() = LxPluginManager({ RealQuickJsBridge() }, { logs += it }, dir)

    @Test
    fun pluginAnswersThroughLxRequestAndSurvivesRestart(): Unit = runBlocking {
        val m = manager()
        // loadPluginFromScript returns a Result, and getOrThrow fails the test with the load
        // error. The second argument is the script's source path.
        val entry = m.loadPluginFromScript(script, "file:///sdcard/test-plugin.js", opts).getOrThrow()
        assertEquals("测试音源", entry.name)
        assertEquals("1.0.0", entry.version)
        assertEquals(setOf("kw", "wy"), entry.sources.toSet())
        // Actions are tracked per source: kw declares search and wy does not.
        assertTrue(m.sourceSupportsAction(entry.id, "kw", "search"))
        assertFalse(m.sourceSupportsAction(entry.id, "wy", "search"))

        val songs = m.search(entry.id, "kw", "Mira", 10_000)
        assertEquals(listOf("Paper Kite"), songs.map { it.title })
        val song = songs[0]
        assertEquals("880001", song.platformId)
        assertEquals("kw", song.platform)
        assertEquals(entry.id, song.lxPluginId)
        assertEquals(182_000L, song.duration)
        // Searching all sources must return exactly the kw result here.
        assertEquals(songs, m.search(entry.id, LxPluginManager.ALL_SOURCES, "Mira", 10_000))

        val url = m.musicUrl(entry.id, "kw", song, 10_000, "320k")
        assertTrue(url.url, url.url.endsWith("/audio/sample.mp3?via=stream"))
        assertTrue(m.lyric(entry.id, "kw", song, 10_000)!!.lyric.contains("A paper kite above the town"))
        // use closes the runtime when the block ends. This path calls the script's request handler
        // without going through the manager.
        LxJsRuntime(RealQuickJsBridge(), OkHttpClient(), opts).use { runtime ->
            runtime.loadPluginScript(script)
            val info = JSONObject().put("musicInfo", JSONObject().put("songmid", "880001"))
            // A request carries source, action and info, and the song id sits under
            // info.musicInfo.songmid.
            val res = runtime.callRequest(JSONObject().put("source", "kw").put("action", "lyric").put("info", info))
            assertTrue(res.toString(), res.optString("lyric").contains("A paper kite above the town"))
        }

        // The disabled source and the disabled flag must both survive into a new manager's
        // restore.
        m.setSourceEnabled(entry.id, "wy", false)
        m.setEnabled(entry.id, false)
        val again = manager()
        val restored = again.restore(opts)
        assertEquals(listOf(entry.id), restored.map { it.id })
        assertEquals(setOf("wy"), restored[0].disabledSources)
        assertFalse(restored[0].enabled)
        // A disabled plugin still answers a search made directly by its id.
        assertEquals("Paper Kite", again.search(entry.id, "kw", "Mira", 10_000).single().title)

        again.remove(entry.id)
        assertTrue(again.plugins().isEmpty())
        // After remove, a new manager has nothing to restore, so the stored copy is gone too.
        assertTrue(manager().restore(opts).isEmpty())
    }

    @Test
    fun failingScriptIsReportedAndNotInstalled() {
        val m = manager()
        // The script's thrown message must reach the failure's message.
        val broken = m.loadPluginFromScript("throw new Error('坏插件')", "file:///bad.js", opts)
        assertTrue(broken.exceptionOrNull()!!.message!!.contains("坏插件"))
        // A script that only registers a request handler, with nothing else, is still refused.
        val silent = m.loadPluginFromScript("lx.on(EVENT_NAMES.request, function () { return {} })", "file:///silent.js", opts)
        assertTrue(silent.isFailure)
        // A syntax error is also a failure. None of the three scripts leaves a plugin loaded or
        // stored.
        assertTrue(m.loadPluginFromScript("function (", "file:///syntax.js", opts).isFailure)
        assertTrue(m.plugins().isEmpty())
        assertTrue(manager().restore(opts).isEmpty())
        assertTrue(logs.any { it.startsWith("插件加载失败") })
    }

    @Test
    fun plainHttpIsRefusedWhenNotAllowed(): Unit = runBlocking {
        val m = manager()
        val entry = m.loadPluginFromScript(script, "file:///sdcard/test-plugin.js", LxRuntimeOptions(10_000, false)).getOrThrow()
        val error = runCatching { m.search(entry.id, "kw", "Mira", 10_000) }.exceptionOrNull()
        // The request made through the plugin fails, and its message mentions "http disabled".
        assertTrue(error?.message.orEmpty().contains("http disabled"))
    }
}
