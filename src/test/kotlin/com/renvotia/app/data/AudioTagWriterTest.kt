/*
 * Writes tags with AudioTagWriter into temporary files and reads them back with
 * AudioTagReaderForTest. Each test checks both the tag fields and that the audio bytes after the
 * tag are unchanged. Covers an untagged MP3, a second write that only sets a title, an ID3v2.3
 * input, FLAC files whose old comments are replaced while unset fields survive, and a file without
 * a FLAC header, which must be refused.
 */
package com.renvotia.app.data

import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioTagWriterTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A varying byte pattern makes a shifted or cut copy of the audio fail assertArrayEquals.
     */
    private val audio = ByteArray(3000) { (it * 7 + 1).toByte() }
    private val cover = ByteArray(700) { it.toByte() }
    /**
     * The lyric adds a hundred extra characters, 300 UTF-8 bytes, and the cover is 700 bytes, so
     * both frames are far larger than the text fields.
     */
    private val meta = AudioTagWriter.AudioMetadata("晨光小调", "林雨声", "晨光", "[00:01.00]窗外的鸟先醒了\n" + "歌".repeat(100), cover, "image/png")

    @Test
    fun id3OnPlainAndAlreadyTaggedMp3() {
        val f = tmp.newFile("a.mp3").apply { writeBytes(audio) }
        assertTrue(AudioTagWriter.writeMetadata(f.path, meta))
        // The second write sets only a title and leaves the other fields at their defaults. The
        // assertions below show that the earlier artist, album, lyrics and cover survive.
        assertTrue(AudioTagWriter.writeMetadata(f.path, AudioTagWriter.AudioMetadata(title = "新标题")))
        val bytes = f.readBytes()
        val frames = AudioTagReaderForTest.id3Frames(bytes)
        assertEquals("新标题", frames["TIT2"])
        assertEquals("林雨声", frames["TPE1"])
        assertEquals("晨光", frames["TALB"])
        assertTrue(frames["USLT"]!!.startsWith("chi|[00:01.00]窗外的鸟先醒了"))
        // 3 is the ID3 picture type for a front cover, and 700 is the cover's size in bytes.
        assertEquals("image/png|3|700", frames["APIC"])
        // Everything from the reported offset on must equal the original audio, so the tag was
        // placed in front of it without touching it.
        assertArrayEquals(audio, bytes.copyOfRange(frames["AUDIO_OFFSET"]!!.toInt(), bytes.size))

        // A fresh file tagged once checks the cover on a first write too.
        val g = tmp.newFile("b.mp3").apply { writeBytes(audio) }
        AudioTagWriter.writeMetadata(g.path, meta)
        assertEquals("image/png|3|700", AudioTagReaderForTest.id3Frames(g.readBytes())["APIC"])

        // ID3v2.3: frame sizes are plain integers
        val trck = byteArrayOf(0) + "7".repeat(199).toByteArray()
        // The header is version 3 with size bytes 0,0,1,82, which gives 210 = a 10-byte frame
        // header + 200 bytes of data. The frame size 0,0,0,200 is a plain integer: read as
        // syncsafe, 200 would lose its top bit and become 72.
        val v23 = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 1, 82) + "TRCK".toByteArray() + byteArrayOf(0, 0, 0, 200.toByte(), 0, 0) + trck
        val h = tmp.newFile("c.mp3").apply { writeBytes(v23 + audio) }
        assertTrue(AudioTagWriter.writeMetadata(h.path, meta))
        val hFrames = AudioTagReaderForTest.id3Frames(h.readBytes())
        // The full 199-digit track number survives, so the writer read the v2.3 frame size as a
        // plain integer. The reader accepts only version 4, so the tag was rewritten as ID3v2.4.
        assertEquals("7".repeat(199), hFrames["TRCK"])
        assertEquals("晨光小调", hFrames["TIT2"])
    }

    @Test
    fun flacCommentsAndPictureReplaceOldOnes() {
        // The length's high byte is always 0, which suits data under 65536 bytes.
        fun block(type: Int, last: Boolean, data: ByteArray) =
            byteArrayOf((type or if (last) 0x80 else 0).toByte(), 0, (data.size shr 8).toByte(), data.size.toByte()) + data
        // Little-endian lengths: vendor 3 ("old"), a count of 2, then entries of 9 and 13 bytes.
        val oldComment = byteArrayOf(3, 0, 0, 0) + "old".toByteArray() + byteArrayOf(2, 0, 0, 0, 9, 0, 0, 0) + "TITLE=old".toByteArray() + byteArrayOf(13, 0, 0, 0) + "TRACKNUMBER=3".toByteArray()
        val f = tmp.newFile("a.flac")
        // The blocks are STREAMINFO (0), the old comment (4) and padding (1) marked last, followed
        // by the audio.
        f.writeBytes("fLaC".toByteArray() + block(0, false, ByteArray(34) { 1 }) + block(4, false, oldComment) + block(1, true, ByteArray(16)) + audio)
        assertTrue(AudioTagWriter.writeMetadata(f.path, meta))
        val bytes = f.readBytes()
        val flac = AudioTagReaderForTest.flac(bytes)
        // The new comment and picture come after the kept blocks, and only the final block carries
        // the last flag.
        assertEquals(listOf(0, 1, 4, 6), flac.blockTypes)
        assertEquals(listOf(false, false, false, true), flac.lastFlags)
        assertEquals("晨光小调", flac.comments["TITLE"])
        assertEquals("林雨声", flac.comments["ARTIST"])
        assertEquals("晨光", flac.comments["ALBUM"])
        assertTrue(flac.comments["LYRICS"]!!.startsWith("[00:01.00]"))
        assertEquals("image/png", flac.pictureMime)
        // TITLE is replaced, but TRACKNUMBER from the old comment is carried over.
        assertEquals("3", flac.comments["TRACKNUMBER"])
        assertArrayEquals(audio, bytes.copyOfRange(flac.audioOffset, bytes.size))

        // The album is empty and there is no cover, so the expected result keeps the earlier album
        // and the existing picture block.
        assertTrue(AudioTagWriter.writeMetadata(f.path, meta.copy(album = "", coverData = null)))
        val again = AudioTagReaderForTest.flac(f.readBytes())
        // The picture block stays in place while the rewritten comment moves to the end, giving
        // 0,1,6,4.
        assertEquals(listOf(0, 1, 6, 4), again.blockTypes)
        assertEquals("晨光", again.comments["ALBUM"])
        assertEquals("3", again.comments["TRACKNUMBER"])

        // The file has a .flac name but no "fLaC" header, so the writer must return false.
        assertFalse(AudioTagWriter.writeMetadata(tmp.newFile("x.flac").apply { writeBytes(audio) }.path, meta))
    }
}
