/*
 * Plays songs through the view model against `StubServer`. It checks queue order and history,
 * failure toasts, playback of a song matched by search, and how a requested quality maps to plugin
 * and server attempts. Playback resolves in the background, so tests wait until the player's
 * current media item carries the expected title. The last test installs an LX plugin and shows
 * that its URL is used until the plugin is disabled, after which the server answers.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.lx.LxRuntimeOptions
import com.renvotia.app.data.model.Song
import kotlinx.coroutines.runBlocking
import com.renvotia.app.viewmodel.MusicViewModel.Quality
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @After fun tearDown() = StubServer.stop()

    private val a = Song(id = 1, title = "晨光小调", artist = "林雨声", platform = "QQ音乐", platformId = "002StubQq01")
    private val b = Song(id = 2, title = "夜航船", artist = "北岛乐队", platform = "网易云", platformId = "1900001")

    @Test
    fun playFromListThenNext() {
        val base = VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        vm.playAllFromList(listOf(a, b))
        VmTestEnv.waitUntil { vm.player.currentMediaItem?.mediaMetadata?.title == a.title }
        // The resolved URL points at the stub's sample audio.
        assertTrue(vm.player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith("$base/audio/sample.mp3"))
        vm.playNext()
        // `currentSong` changes as soon as `playNext` returns, before the player has loaded the
        // item.
        assertEquals(b, vm.currentSong)
        VmTestEnv.waitUntil { vm.player.currentMediaItem?.mediaMetadata?.title == b.title }
        // History lists the newest song first: `b`, then `a`.
        assertEquals(listOf(b, a), vm.playHistory)
        // Moving next from the last song of the two-song list wraps back to `a`.
        vm.playNext()
        assertEquals(a, vm.currentSong)
    }

    @Test
    fun unknownSongShowsToastInsteadOfPlaying() {
        VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        vm.playSong(b)
        VmTestEnv.waitUntil { vm.player.currentMediaItem?.mediaMetadata?.title == b.title }
        // The stub does not know this id, so a toast names the song. The player is left with no
        // current media item instead of keeping `b`.
        vm.playSong(Song(id = 9, title = "不存在", platform = "QQ音乐", platformId = "nope"))
        VmTestEnv.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("无法播放「不存在」") == true }
        assertNull(vm.player.currentMediaItem)
        val toasts = ShadowToast.shownToastCount()
        // With nothing loaded, play/pause shows another toast, so the count rises, and still
        // nothing plays.
        vm.togglePlayPause()
        VmTestEnv.waitUntil { ShadowToast.shownToastCount() > toasts }
        assertNull(vm.player.currentMediaItem)
    }

    @Test
    fun songWithoutPlatformIdPlaysItsSearchMatch() {
        VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        // A manual favourite has no `platformId`, so playing it resolves through a search that
        // matches `b`.
        vm.addFavoriteManual("夜航船", "北岛乐队")
        vm.playSong(vm.favorites.first())
        VmTestEnv.waitUntil { vm.player.currentMediaItem?.mediaMetadata?.title == b.title }
        // A title that is only part of 夜航船 is not accepted as a match and ends in the failure
        // toast.
        vm.playSong(Song(id = 8, title = "夜航", artist = "北岛乐队"))
        VmTestEnv.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("无法播放「夜航」") == true }
    }

    @Test
    fun qualityFallbackOrderWithoutUpgrade() {
        VmTestEnv.freshStorage()
        val vm = MusicViewModel(VmTestEnv.app)
        // Without an upgrade, `EXHIGH` tries exhigh, then higher, then standard.
        assertEquals(listOf("exhigh", "higher", "standard"), vm.fallbackServerQualities(Quality.EXHIGH))
       
        // A plugin request for flac24bit is capped and tried as 320k, then 192k, then 128k.
        assertEquals(listOf("320k", "192k", "128k"), vm.resolvePluginQualityAttempts(a, "flac24bit"))
        // `HIRES` gets the same server attempts as `EXHIGH` when no upgrade is active.
        assertEquals(listOf("exhigh", "higher", "standard"), vm.fallbackServerQualities(Quality.HIRES))
        // No plugin is installed, so a plugin URL attempt returns null.
        assertNull(runBlocking { vm.tryPluginMusicUrl("tx", a, "320k") })
    }

    @Test
    fun pluginUrlFirstThenServer() {
        val base = VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        // Prepending `__STUB_BASE__` points the script's requests at this run's stub server.
        val script = "globalThis.__STUB_BASE__ = '$base';\n" + javaClass.getResource("/lx/test-plugin.js")!!.readText()
        val entry = vm.lxPluginManager.loadPluginFromScript(script, "file:///t.js", LxRuntimeOptions(10_000, true)).getOrThrow()
        vm.onLxPluginInstalled(entry, "file:///t.js")
        // Installing the plugin switches `apiMode` to lx_plugin with every source selected.
        assertEquals("lx_plugin" to MusicViewModel.ALL_SOURCES, vm.apiMode to vm.lxSelectedSource)
        vm.performOnlineSearch("Mira")
        VmTestEnv.waitUntil { !vm.isSearching }
        val kite = vm.onlineResults.single()
        // `fetchPlayUrlFast` returns a pair whose second value is the quality that succeeded. Here
        // it is 320k, from the plugin.
        assertEquals("320k", runBlocking { vm.fetchPlayUrlFast(kite) }.second)
        // Once the plugin is disabled, the next fetch goes to the server and gets exhigh.
        vm.togglePluginEnabled(entry.id)
        MusicApiService.markServerHealthy(base) // earlier tests' view models may have tripped the breaker on their stopped stubs
        assertEquals("exhigh", runBlocking { vm.fetchPlayUrlFast(kite) }.second)
    }
}
