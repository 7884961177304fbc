/*
 * Runs MusicApiService against StubServer, started on a free port before each test. LocalStorage's
 * server base and each platform host point at it, so the server path and the direct platform
 * clients read the same catalogue. Tests switch paths by blanking the server URL, pointing a host
 * at a closed port, or opening the circuit breaker. They then check search, charts, playlists,
 * lyrics, play URLs, share-link parsing, the lyric parsers and the caches. Tests that change
 * shared state, such as RemoteConfig or the server URL, restore it themselves.
 */
package com.renvotia.app.data.api

import androidx.test.core.app.ApplicationProvider
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.RemoteConfig
import com.renvotia.app.data.model.LyricLine
import com.renvotia.app.data.model.LyricWord
import com.renvotia.app.data.model.Song
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MusicApiServiceTest {
    private lateinit var base: String
    /**
     * These are the platform host keys pointed at the stub in setUp.
     */
    private val hosts = listOf("qq", "qqsearch", "netease", "kugou", "kugoulyric", "kuwo", "kuwoapi")

    @Before
    fun setUp() {
        base = "http://127.0.0.1:${StubServer.start(0)}"
        LocalStorage.init(ApplicationProvider.getApplicationContext())
        LocalStorage.saveServerBaseUrl(base)
        hosts.forEach { LocalStorage.savePlatformHost(it, base) }
        MusicApiService.markServerHealthy(base)
    }

    @After
    fun tearDown() = StubServer.stop()

    /**
     * Binds port 0 to learn a free port and closes the socket at once, so connections to this URL
     * are refused.
     */
    private fun deadUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @Test
    fun searchGoesThroughServer() = runBlocking<Unit> {
        val songs = MusicApiService.searchByKeyword("晨光")
        assertEquals(listOf("晨光小调"), songs.map { it.title })
        // The cover URL carries the stub's base, which shows the result came through the server
        // path.
        assertEquals("$base/img/cover1.png", songs[0].coverUrl) // 服务端给出的封面
    }

    @Test
    fun searchWithoutServerUsesDirectClients() = runBlocking<Unit> {
        // An empty base URL turns the server path off, so every result here comes from the direct
        // clients.
        LocalStorage.saveServerBaseUrl("")
        val songs = MusicApiService.searchByKeyword("Mira")
        assertEquals(setOf("网易云" to "晚风信", "酷我" to "Paper Kite"), songs.map { it.platform to it.title }.toSet())
        // Each query is expected to find matches on a different pair of platforms.
        val both = MusicApiService.searchByKeyword("林雨声").map { it.platform }.toSet()
        assertEquals(setOf("QQ音乐", "酷狗"), both)
    }

    @Test
    fun chartsAndPlaylistsComeFromCatalogue() = runBlocking<Unit> {
        assertEquals(6, MusicApiService.fetchAllHotChart().size)
        assertTrue(MusicApiService.fetchNeteaseHotChart().all { it.platform == "网易云" })
        // fetchInitData can return null; here the stub's init answer must carry a one-song new
        // chart.
        assertEquals(listOf("Paper Kite"), MusicApiService.fetchInitData()!!.newChart.map { it.title })
        assertEquals(2, MusicApiService.fetchRecommendPlaylists().size)
        val featured = MusicApiService.fetchOfficialFeaturedPlaylists(20, 6)
        assertEquals(setOf("7039522139", "3778678"), featured.map { it.playlistId }.toSet())
        assertTrue(featured.all { it.coverUrl.startsWith(base) })
    }

    @Test
    fun lyricsFromServerAndDirect() = runBlocking<Unit> {
        val server = MusicApiService.fetchLyrics("酷我", "880001")
        assertEquals("小镇上空一只纸风筝", server[0].ttext)
        assertTrue(server.all { it.words.isNotEmpty() })
        val yrc = MusicApiService.fetchLyricsDirect("网易云", "1900001")
        assertEquals(listOf("夜里", "的海", "很安静"), yrc[0].words.map { it.text })
        assertEquals("The sea is quiet at night", yrc[0].ttext)
        val qq = MusicApiService.fetchLyricsDirect("QQ音乐", "002StubQq01")
        // The line times in milliseconds must come out in this order from the direct lyric parser.
        assertEquals(listOf(1000L, 5500L, 10000L, 15000L, 20500L), qq.map { it.timeMs })
        assertEquals("Let's walk slowly", qq.last().ttext)
        assertEquals(2, MusicApiService.fetchLyricsDirect("酷狗", "A1B2C3D4E5F60718293A4B5C6D7E8F90").size)
        assertEquals(2, MusicApiService.fetchLyricsDirect("酷我", "880001").size)
    }

    @Test
    fun playUrlPointsAtServedAudio() = runBlocking<Unit> {
        val r = MusicApiService.fetchMusicUrl("QQ音乐", "002StubQq01", "standard")
        // Standard quality resolves to the stub's MP3 with a via=stream query and isStream set.
        // The next lines download it to show the URL really serves audio.
        assertEquals("$base/audio/sample.mp3?via=stream", r.url)
        assertTrue(r.isStream)
        val bytes = MusicApiService.sharedClient().newCall(Request.Builder().url(r.url!!).build()).execute().use { it.body!!.bytes() }
        assertTrue(bytes.size > 1000)
        // Forcing direct mode should give the plain FLAC URL with isStream false. The finally
        // block restores "auto" because RemoteConfig is shared by later tests.
        RemoteConfig.playbackStreamMode = "direct"
        try {
            val flac = MusicApiService.fetchMusicUrl("QQ音乐", "002StubQq01", "lossless")
            assertEquals("$base/audio/sample.flac" to false, flac.url to flac.isStream)
        } finally {
            RemoteConfig.playbackStreamMode = "auto"
        }
    }

    @Test
    fun playlistImportDirectAndServer() = runBlocking<Unit> {
        val qq = MusicApiService.fetchPlaylistImport("QQ音乐", "7039522139")!!
        assertEquals("清晨轻音乐" to listOf("晨光小调", "旧站台"), qq.name to qq.songs.map { it.title })
        val ne = MusicApiService.fetchPlaylistImport("网易云", "3778678")!!
        assertEquals("$base/img/cover3.png", ne.songs[0].coverUrl)
        // Pointing the platform host at a dead port makes the direct import fail. The server
        // answers with a different song list, which proves the fallback ran.
        LocalStorage.savePlatformHost("netease", deadUrl()) // 直连失败 → 服务端
        assertEquals(listOf("夜航船", "晚风信"), MusicApiService.fetchPlaylistImport("网易云", "3778678")!!.songs.map { it.title })
    }

    @Test
    fun douyinLinkParsed() = runBlocking<Unit> {
        // The pasted text has extra words after the URL; parsing must still pick out the link.
        val song = MusicApiService.parseDouyinLink("https://qishui.douyin.com/s/7301234567890/ 复制链接")!!
        assertEquals("海边的风" to "汽水音乐", song.title to song.platform)
        assertEquals("$base/audio/sample.mp3", song.directUrl)
    }

    @Test
    fun lyricParsers() {
        // [ti:x] is dropped, and a line with two timestamps yields two entries. Entries are sorted
        // by time. Both "01.00" and "02.0" parse to whole seconds, and "03.50" parses to 3500 ms.
        val lrc = MusicApiService.parseLrc("[ti:x]\n[00:01.00][00:03.50]副歌\n[00:02.0]主歌")
        assertEquals(listOf(1000L to "副歌", 2000L to "主歌", 3500L to "副歌"), lrc.map { it.timeMs to it.text })
        // In this format a line is "[start,duration]" followed by "(start,duration,0)word" pieces,
        // and the line text is the words joined together.
        val yrc = MusicApiService.parseLrc("[1000,2000](1000,500,0)你(1500,1500,0)好")
        assertEquals(LyricLine(1000, "你好", words = listOf(LyricWord(1000, 500, "你"), LyricWord(1500, 1500, "好"))), yrc.single())
        // The first line lasts 2000 ms, until the next line at 3000. Its two characters each get
        // 1000 ms, starting at 1000 and 2000.
        val synth = MusicApiService.synthesizeWordTimings(listOf(LyricLine(1000, "你好"), LyricLine(3000, "next")))
        assertEquals(listOf(LyricWord(1000, 1000, "你"), LyricWord(2000, 1000, "好")), synth[0].words)
        // The translation at 1010 ms is attached to the line at 1000 ms. The 9000 ms entry matches
        // no line, so unmatched lines get an empty translation.
        val merged = MusicApiService.mergeLyricTranslation(lrc, MusicApiService.parseLrcToMap("[00:01.01]Chorus\n[00:09.00]far"))
        assertEquals(listOf("Chorus", "", ""), merged.map { it.ttext })
    }

    @Test
    fun circuitBreakerOpensAfterFailuresAndFallsBack() = runBlocking<Unit> {
        LocalStorage.saveServerBaseUrl(deadUrl())
        // Each call to the dead URL allows one retry and returns null. After three failures the
        // breaker reports the server unavailable, and the failure counter reads 3.
        repeat(3) { assertNull(MusicApiService.serverGet("/api/init", retries = 1)) }
        assertFalse(MusicApiService.isServerAvailable())
        assertEquals(3, MusicApiService.serverConsecutiveFailures.get())
        // With the breaker open, search goes straight to the platform clients.
        val songs = MusicApiService.searchByKeyword("旧站台") // 熔断中 → 直连
        assertEquals("QQ音乐", songs.single().platform)
        LocalStorage.saveServerBaseUrl(base)
        // markServerHealthy closes the breaker again, so server calls succeed once the base is
        // restored.
        MusicApiService.markServerHealthy(base)
        assertTrue(MusicApiService.isServerAvailable())
        assertNotNull(MusicApiService.serverGet("/api/init"))
    }

    @Test
    fun cacheEntriesExpire() {
        val songs = listOf(Song(title = "x"))
        // The entry gets a 50 ms lifetime; after sleeping 80 ms it must read as absent.
        MusicApiService.cacheSet(MusicApiService.searchCache, "expiry", songs, 50L)
        assertEquals(songs, MusicApiService.cacheGet(MusicApiService.searchCache, "expiry"))
        Thread.sleep(80)
        assertNull(MusicApiService.cacheGet(MusicApiService.searchCache, "expiry"))
        MusicApiService.cacheSet(MusicApiService.playUrlCache, "p:QQ音乐:1:standard", MusicUrlResult(url = "a"), 60_000L)
        MusicApiService.cacheSet(MusicApiService.playUrlCache, "p:QQ音乐:10:standard", MusicUrlResult(url = "b"), 60_000L)
        // Invalidating id 1 removes only that key and leaves id 10, so matching covers the whole
        // id, not a prefix of it.
        MusicApiService.invalidatePlayUrlCache("QQ音乐", "1")
        assertNull(MusicApiService.cacheGet(MusicApiService.playUrlCache, "p:QQ音乐:1:standard"))
        assertNotNull(MusicApiService.cacheGet(MusicApiService.playUrlCache, "p:QQ音乐:10:standard"))
    }
}
