/*
 * Starts a JDK HttpServer on a free loopback port that answers from a fixed table keyed by URI
 * prefix. LocalStorage's server and every default platform host are pointed at it, so
 * MusicApiService's chart and featured-playlist rules run against chosen answers. setUp marks the
 * base healthy and clears the hot-chart cache, and tearDown clears it again, because the cache is
 * shared across tests.
 */
package com.renvotia.app.data.api

import androidx.test.core.app.ApplicationProvider
import com.renvotia.app.data.LocalStorage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules that the stand-in's catalogue can't show: answers here come from a server that the test scripts. */
@RunWith(RobolectricTestRunner::class)
class ChartAndFeaturedRulesTest {
    /**
     * Port 0 lets the system pick a free port, which setUp reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        // The high-quality list repeats A, and only B has a cover, which gives the dedupe and
        // ordering test its input.
        val answers = mapOf(
            "/api/hotchart?platform=all" to """{"code":200,"data":[]}""",
            "/api/hotchart?platform=qq" to """{"code":200,"data":[{"title":"Q1","platform":"QQ音乐","platformId":"q1"}]}""",
            "/api/hotchart?platform=kuwo" to """{"code":200,"data":[{"title":"K1","platform":"酷我","platformId":"k1"}]}""",
            "/api/playlist/highquality/list" to """{"playlists":[{"name":"A","id":"1","playCount":5},
                {"name":"B","id":"2","playCount":1,"coverImgUrl":"http://img/b.jpg"},{"name":"A","id":"1","playCount":5}]}""",
            "/api/v3/category/special" to """{"data":{"info":[{"specialname":"C","specialid":"9","playcount":100}]}}"""
        )
        server.createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            // The first entry whose key begins the requested URI answers. Any request that no
            // entry covers gets 404.
            val body = answers.entries.firstOrNull { uri.startsWith(it.key) }?.value?.toByteArray()
            // A length of -1 sends a 404 with no body.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        LocalStorage.init(ApplicationProvider.getApplicationContext())
        LocalStorage.saveServerBaseUrl(base)
        // Every platform host points here as well, so direct platform requests hit this server
        // too.
        LocalStorage.DEFAULT_PLATFORM_HOSTS.keys.forEach { LocalStorage.savePlatformHost(it, base) }
        // Marks the base healthy so the service treats this server as available from the first
        // request.
        MusicApiService.markServerHealthy(base)
        MusicApiService.hotChartCache.entries.clear()
    }

    @After
    fun tearDown() {
        server.stop(0)
        MusicApiService.hotChartCache.entries.clear()
    }

    @Test
    fun emptyMergedChartFallsBackToEachPlatform() = runBlocking<Unit> {
        // The merged chart comes back empty, so the result is built from the per-platform answers,
        // Q1 then K1. Platforms with no answer get 404 and add nothing.
        assertEquals(listOf("Q1", "K1"), MusicApiService.fetchAllHotChart().map { it.title })
    }

    @Test
    fun featuredPlaylistsAreDedupedCoversFirstThenByPlayCount() = runBlocking<Unit> {
        // The second A is dropped. B, the only entry with a cover, comes first, then C (play count
        // 100) ahead of A (5).
        assertEquals(listOf("B", "C", "A"), MusicApiService.fetchOfficialFeaturedPlaylists(20, 6).map { it.name })
    }
}
