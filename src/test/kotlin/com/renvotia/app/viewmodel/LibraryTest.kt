/*
 * Checks playlist and favourite rules, their text export and import, and playlist link parsing and
 * import. Persistence is shown by building a second view model over the same storage and
 * comparing. The first two tests start from `freshStorage`. The link test parses links without a
 * view model, then imports one through `StubServer`.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.ParsedLink
import com.renvotia.app.data.model.Song
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @After fun tearDown() = StubServer.stop()

    private val a = Song(id = 1, title = "晨光小调", artist = "林雨声", platform = "QQ音乐", platformId = "002StubQq01")
    private val b = Song(id = 2, title = "夜航船", artist = "北岛乐队", platform = "网易云", platformId = "1900001")

    @Test
    fun playlistAndFavouriteRulesSurviveRestart() {
        VmTestEnv.freshStorage()
        val vm = MusicViewModel(VmTestEnv.app)
        // `createPlaylist` returns a nullable id. A null id here fails the test.
        val id1 = vm.createPlaylist("我的歌单")!!
        val id2 = vm.createPlaylist("第二个")!!
        assertNotEquals(id1, id2)
        vm.addToPlaylist(id1, a)
        // A copy of `a` that differs only in `coverUrl` is not added again. The next assertion
        // still sees only `a` and `b`.
        vm.addSongToPlaylist(id1, a.copy(coverUrl = "x"))
        vm.addToPlaylist(id1, b)
        assertEquals(listOf(a, b), vm.userPlaylists.first { it.id == id1 }.songs)
        vm.removeSongFromPlaylist(id1, b)
        vm.deletePlaylist(id2)
        // `toggleFavorite(a)` followed by `toggleLike(b)` gives `[b, a]`, so the newest favourite
        // comes first. Toggling `a` again removes it.
        vm.toggleFavorite(a)
        vm.toggleLike(b)
        assertEquals(listOf(b, a), vm.favorites)
        vm.toggleLike(a)
        assertEquals(listOf(b), vm.favorites)

        val again = MusicViewModel(VmTestEnv.app)
        // After a restart, playlist `id1` holds only `a`, because `b` was removed from it.
        assertEquals(listOf(a), again.userPlaylists.single { it.id == id1 }.songs)
        assertEquals(listOf(b), again.favorites)
    }

    @Test
    fun exportImportRoundTrip() {
        VmTestEnv.freshStorage()
        val vm = MusicViewModel(VmTestEnv.app)
        vm.toggleFavorite(a)
        vm.addFavoriteManual("只有歌名", "")
        // Export writes "title - artist" per line with the newest favourite first. An empty artist
        // leaves a trailing "- ".
        val text = vm.exportFavoritesAsText()
        assertEquals("只有歌名 - \n晨光小调 - 林雨声", text)
        vm.removeFavorite(a)
        // Only one song is added. Blank lines add nothing, the " - 周杰伦" line is not added, and
        // 只有歌名, already a favourite, is not duplicated. The re-added 晨光小调 lands after the existing
        // entry.
        assertEquals(1, vm.importFavoritesFromText(text + "\n\n - 周杰伦\n"))
        assertEquals(listOf("只有歌名" to "", "晨光小调" to "林雨声"), vm.favorites.map { it.title to it.artist })
        val pl = vm.createPlaylist("L")!!
        vm.addToPlaylist(pl, a)
        // Playlist export writes "歌单: name (n首)" followed by each song on a line indented by two
        // spaces.
        assertEquals("歌单: L (1首)\n  晨光小调 - 林雨声", vm.exportAllPlaylistsAsText())
    }

    @Test
    fun linkParsingAndImport() {
        // The parser finds a playlist id inside share text with surrounding words, and in a URL
        // whose id is in the fragment's query. A bare number, with surrounding spaces, is taken as
        // a playlist id for the second platform label. A song link gives null.
        assertEquals(ParsedLink("QQ音乐", "7039522139"), parsePlaylistLink("分享歌单 https://y.qq.com/n/ryqq/playlist/7039522139 来自QQ音乐"))
        assertEquals(ParsedLink("网易云", "3778678"), parsePlaylistLink("https://music.163.com/#/playlist?id=3778678"))
        assertEquals(ParsedLink("网易云", "3778678"), parsePlaylistLink(" 3778678 "))
        assertNull(parsePlaylistLink("https://music.163.com/song?id=1900001"))

        VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        var newId: Long? = null
        vm.importPlaylistFromLink("https://y.qq.com/n/ryqq/playlist/7039522139") { newId = it }
        // The import reports its new playlist id through the callback, so the test waits for that
        // callback.
        VmTestEnv.waitUntil { newId != null }
        val pl = vm.userPlaylists.single { it.id == newId }
        assertEquals("清晨轻音乐", pl.name)
        assertEquals(listOf("晨光小调", "旧站台"), pl.songs.map { it.title })
        // A song detail link is not a playlist. The error is checked without waiting, so it is set
        // before `importPlaylistFromLink` returns.
        vm.importPlaylistFromLink("https://y.qq.com/n/ryqq/songDetail/002StubQq01") { }
        assertNotNull(vm.importPlaylistError)
    }
}
