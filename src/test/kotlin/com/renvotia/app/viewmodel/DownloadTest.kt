/*
 * Downloads one song from `StubServer` and checks the file path, its ID3 tags and that the record
 * survives a new view model. It then checks that an unknown id ends in an error and that deleting
 * removes both the file and the record. Downloads run in the background, so `downloadState` is
 * polled for up to 30 s.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.AudioTagReaderForTest
import com.renvotia.app.data.model.Song
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @After fun tearDown() = StubServer.stop()

    @Test
    fun downloadWritesTaggedFileAndKeepsItAfterRestart() {
        val base = VmTestEnv.startStub()
        val vm = MusicViewModel(VmTestEnv.app)
        val song = Song(id = 1, title = "晨光小调", artist = "林雨声", album = "晨光", coverUrl = "$base/img/cover1.png",
            platform = "QQ音乐", platformId = "002StubQq01")
        vm.downloadSong(song)
        // Waits until the state leaves `Downloading`, whatever it becomes. The next line then
        // requires `Success` carrying the title.
        VmTestEnv.waitUntil(30_000) { vm.downloadState !is MusicViewModel.DownloadState.Downloading }
        assertEquals(MusicViewModel.DownloadState.Success("晨光小调"), vm.downloadState)
        val file = File(vm.downloadedSongs.single().filePath)
        // The file sits in a folder named after the song's platform and is named "artist -
        // title.mp3".
        assertTrue(file.path.endsWith("/QQ音乐/林雨声 - 晨光小调.mp3") && file.exists())
        // `id3Frames` maps frame ids to values: TIT2 is the title, TPE1 the artist, TALB the
        // album, USLT the lyrics and APIC the picture, whose value begins with its MIME type.
        val frames = AudioTagReaderForTest.id3Frames(file.readBytes())
        assertEquals("晨光小调", frames["TIT2"])
        assertEquals("林雨声", frames["TPE1"])
        assertEquals("晨光", frames["TALB"])
        assertTrue(frames["USLT"]!!.contains("窗外的鸟先醒了"))
        assertTrue(frames["APIC"]!!.startsWith("image/"))
        // A second view model reads the same storage, which shows that the download record was
        // persisted.
        assertEquals(1, MusicViewModel(VmTestEnv.app).downloadedSongs.size)

        // The stub does not know `platformId` "nope", so this download ends in `Error`. The list
        // still holds exactly one song, which `single()` requires.
        vm.downloadSong(song.copy(platformId = "nope", title = "不存在"))
        VmTestEnv.waitUntil(30_000) { vm.downloadState is MusicViewModel.DownloadState.Error }
        vm.deleteDownloadedSong(vm.downloadedSongs.single())
        assertTrue(!file.exists() && vm.downloadedSongs.isEmpty())
    }
}
