/*
 * Checks where lyrics come from and that a superseded request cannot overwrite newer lyrics. A
 * song that carries `lrcText` uses that text. A song without it gets lyrics from `StubServer`.
 * Each `loadLyrics` call renews `lyricsRequestToken`, and `isStale` tells whether a given token
 * has been replaced.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.model.Song
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    @After fun tearDown() = StubServer.stop()

    private val withText = Song(id = 1, title = "晨光小调", platform = "QQ音乐", platformId = "002StubQq01", lrcText = "[00:01.00]自带的歌词")
    private val netease = Song(id = 2, title = "夜航船", artist = "北岛乐队", platform = "网易云", platformId = "1900001")

    @Test
    fun pipelineOrderAndStaleToken() {
        VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        vm.loadLyrics(withText)
        VmTestEnv.waitUntil { vm.lyrics.isNotEmpty() }
        assertEquals(listOf("自带的歌词"), vm.lyrics.map { it.text })
        vm.loadLyrics(netease)
        // This wait only proves something new arrived because the next assertion expects the
        // second song's first line rather than the embedded text.
        VmTestEnv.waitUntil { vm.lyrics.isNotEmpty() }
        assertEquals("夜里的海很安静", vm.lyrics.first().text)

        vm.loadLyrics(netease.copy(id = 3))
        // The token is read after the network load starts. The embedded-text load that follows
        // must make it stale.
        val oldToken = vm.lyricsRequestToken
        vm.loadLyrics(withText)
        assertTrue(vm.isStale(oldToken))
        VmTestEnv.waitUntil { vm.lyrics.isNotEmpty() }
        // The 1.5 s pause gives the older network request time to finish. The final check then
        // shows that its late result did not replace the embedded lyrics.
        Thread.sleep(1500)
        VmTestEnv.waitUntil { true }
        assertEquals(listOf("自带的歌词"), vm.lyrics.map { it.text })
    }
}
