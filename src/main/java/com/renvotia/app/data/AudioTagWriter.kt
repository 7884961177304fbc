/*
 * Rewrites the title, artist, album, lyrics and cover of a local MP3 or FLAC file, keeping
 * existing tag entries it does not replace. writeMetadata picks a writer by file extension. Each
 * writer reads the whole file into memory and separates the old tag data from the audio. It then
 * builds new tag bytes with the frame and block builders and the encoding helpers, writes
 * everything to a sibling ".tmp" file, and renames that over the original. A blank string or null
 * cover means the field is not written, so any old value for it is kept.
 */
package com.renvotia.app.data

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 音频标签写入器 — 修改本地音频文件的元数据（ID3v2 / FLAC VorbisComment）
 *
 * 支持写入：标题、艺术家、专辑、歌词(USLT)、封面图片(APIC)
 *
 * ID3v2 帧格式:
 *   - TALB: 专辑
 *   - APIC: 封面图片
 *   - USLT: 歌词
 *
 * Tag Header: "ID3" + version(2) + flags(1) + size(4)
 */
object AudioTagWriter {

    /** 要写入的元数据 */
    data class AudioMetadata(
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val lyrics: String = "",
        val coverData: ByteArray? = null,
        val coverMimeType: String = "image/jpeg"
    )

    /**
     * 写入元数据到音频文件
     * @param filePath 本地音频文件路径
     * @param metadata 要写入的元数据
     * @return true=写入成功
     */
    fun writeMetadata(filePath: String, metadata: AudioMetadata): Boolean {
        return try {
            val file = File(filePath)
            // Missing files and files under 10 bytes return false without touching anything; an
            // ID3v2 header alone is 10 bytes.
            if (!file.exists() || file.length() < 10) return false

            // The extension is matched case-insensitively, so "Song.MP3" takes the MP3 path; any
            // other extension returns false.
            val ext = file.extension.lowercase()
            when (ext) {
                "mp3" -> writeMp3Tags(file, metadata)
                "flac" -> writeFlacTags(file, metadata)
                else -> false
            }
        } catch (e: Exception) {
            // Failures from either writer end here: the partly written temp file, if any, is
            // removed. The original was only ever opened for reading.
            tempFileFor(File(filePath)).delete()
            Log.w("AudioTagWriter", "写入标签失败: " + e.message)
            false
        }
    }

    /** 写入 MP3 ID3v2 标签 */
    private fun writeMp3Tags(file: File, meta: AudioMetadata): Boolean {
        // 读取原始音频数据（跳过旧的 ID3 Tag，保留其帧以便合并）
        var oldTag = ByteArray(0)
        // Major version of the old tag; it stays 0 when there is no tag or its flags byte is
        // nonzero, and then no old frames are merged.
        var oldVersion = 0
        val audioData: ByteArray = RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(3)
            raf.read(header)

            // Detection relies on the "ID3" magic at offset 0; otherwise the whole file is treated
            // as audio.
            if (header[0].toInt().toChar() == 'I' &&
                header[1].toInt().toChar() == 'D' &&
                header[2].toInt().toChar() == '3') {
                // 已有旧 ID3 Tag，跳过
                raf.seek(0)
                val tagHeader = ByteArray(10)
                raf.read(tagHeader)
                // The stored size excludes the 10-byte header. Example: size bytes 00 00 08 0A
                // decode to 8*128+10 = 1034, so the tag spans 1044 bytes and the audio starts at
                // offset 1044.
                val oldTagSize = decodeSyncsafe(tagHeader, 6) + 10
                // Old frame bytes are captured only when the flags byte is zero; with any flag set
                // the old tag is skipped and none of its frames survive.
                if (tagHeader[5].toInt() == 0) { oldVersion = tagHeader[3].toInt(); oldTag = ByteArray(oldTagSize - 10).also { raf.readFully(it) } }
                raf.seek(oldTagSize.toLong())
                // The audio payload is the file length minus the old tag, held entirely in memory.
                val data = ByteArray((file.length() - oldTagSize).toInt())
                raf.readFully(data)
                data
            } else {
                raf.seek(0)
                val data = ByteArray(file.length().toInt())
                raf.readFully(data)
                data
            }
        }

        // 构建 ID3v2.4 帧
        val frames = ByteArrayOutputStream()

        // New frames come first, in a fixed order; a field that is blank produces no frame and is
        // left to the old tag.
        if (meta.title.isNotBlank()) frames.write(buildTextFrame("TIT2", meta.title))
        if (meta.artist.isNotBlank()) frames.write(buildTextFrame("TPE1", meta.artist))
        if (meta.album.isNotBlank()) frames.write(buildTextFrame("TALB", meta.album))
        if (meta.coverData != null) frames.write(buildApicFrame(meta.coverData, meta.coverMimeType))
        if (meta.lyrics.isNotBlank()) frames.write(buildUsltFrame(meta.lyrics))

        // 保留旧标签（v2.3 / v2.4）中未被本次写入覆盖的帧
        val replaced = setOfNotNull("TIT2".takeIf { meta.title.isNotBlank() }, "TPE1".takeIf { meta.artist.isNotBlank() },
            "TALB".takeIf { meta.album.isNotBlank() }, "APIC".takeIf { meta.coverData != null }, "USLT".takeIf { meta.lyrics.isNotBlank() })
        // Walks the old tag's frames. The replaced set holds only the IDs written above, so an old
        // TIT2 is dropped when a new title is given, while an old TCON always survives.
        var pos = 0
        // A zero byte where a frame ID should start means padding and ends the walk; each frame
        // needs at least a 10-byte header.
        while (oldVersion in 3..4 && pos + 10 <= oldTag.size && oldTag[pos].toInt() != 0) {
            val id = String(oldTag, pos, 4, Charsets.US_ASCII)
            // v2.4 frame sizes are syncsafe and v2.3 sizes are plain big-endian; both are
            // re-emitted as syncsafe so the merged tag reads as v2.4.
            val size = if (oldVersion == 4) decodeSyncsafe(oldTag, pos + 4) else ByteBuffer.wrap(oldTag, pos + 4, 4).int
            // A negative or overrunning size stops the walk, and the remaining old frames are not
            // copied.
            if (size < 0 || pos + 10 + size > oldTag.size) break
            if (id !in replaced) {
                frames.write(id.toByteArray(Charsets.US_ASCII))
                frames.write(encodeSyncsafe(size))
                // v2.4 frame flags are copied as they are; v2.3 flags use a different bit layout,
                // so they are written as zeros.
                frames.write(if (oldVersion == 4) oldTag.copyOfRange(pos + 8, pos + 10) else byteArrayOf(0x00, 0x00))
                frames.write(oldTag, pos + 10, size)
            }
            pos += 10 + size
        }

        val frameBytes = frames.toByteArray()
        val frameSize = frameBytes.size
        // These zero bytes follow the frames inside the tag and are counted in its size.
        val paddingSize = 1024 // 预留 1KB padding

        // 构建完整文件: ID3 Header + Frames + Padding + Audio（先写临时文件，完成后替换原文件）
        val tmp = tempFileFor(file)
        FileOutputStream(tmp).buffered().use { out ->
            // ID3v2.4 Header
            out.write(byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte()))
            out.write(byteArrayOf(0x04, 0x00)) // version
            out.write(0) // flags
            // The size field excludes the 10-byte header: with 500 bytes of frames it encodes
            // 1524.
            out.write(encodeSyncsafe(frameSize + paddingSize))
            // Frames
            out.write(frameBytes)
            // Padding
            out.write(ByteArray(paddingSize))
            // Audio data
            out.write(audioData)
        }

        // The rename result is returned; if it fails, the temp file remains and the original is
        // unchanged.
        return tmp.renameTo(file)
    }

    /** 构建文本帧 */
    private fun buildTextFrame(frameId: String, text: String): ByteArray {
        val textBytes = text.toByteArray(Charsets.UTF_8)
        // The body is one encoding byte (3 = UTF-8) followed by the text with no terminator. "Hi"
        // gives a 3-byte body and a 13-byte frame.
        val frameData = ByteArray(1 + textBytes.size) // encoding byte + text
        frameData[0] = 0x03 // UTF-8 encoding
        textBytes.copyInto(frameData, 1)

        val result = ByteArrayOutputStream(10 + frameData.size)
        result.write(frameId.toByteArray(Charsets.US_ASCII))
        // The size is syncsafe and counts only the body, not the 10-byte frame header.
        result.write(encodeSyncsafe(frameData.size))
        result.write(byteArrayOf(0x00, 0x00)) // flags
        result.write(frameData)
        return result.toByteArray()
    }

    /** 构建 APIC 封面帧 */
    private fun buildApicFrame(imageData: ByteArray, mimeType: String): ByteArray {
        val mimeBytes = mimeType.toByteArray(Charsets.ISO_8859_1)
        // Body layout: encoding, MIME bytes, MIME terminator, picture type, empty description
        // terminator, then the image. With "image/jpeg" and a 1000-byte image, the body is 1014
        // bytes.
        val frameData = ByteArrayOutputStream(1 + mimeBytes.size + 1 + 1 + 1 + imageData.size)

        frameData.write(0x00) // encoding: ISO-8859-1
        frameData.write(mimeBytes) // MIME type
        frameData.write(0x00) // MIME type terminator
        frameData.write(0x03) // Picture type: Cover (front)
        frameData.write(0x00) // Description: empty (null terminator)
        frameData.write(imageData)

        val data = frameData.toByteArray()
        val result = ByteArrayOutputStream(10 + data.size)
        result.write("APIC".toByteArray(Charsets.US_ASCII))
        result.write(encodeSyncsafe(data.size))
        result.write(byteArrayOf(0x00, 0x00))
        result.write(data)
        return result.toByteArray()
    }

    /** 构建 USLT 歌词帧 */
    private fun buildUsltFrame(lyrics: String): ByteArray {
        val textBytes = lyrics.toByteArray(Charsets.UTF_8)
        // The body is 5 bytes plus the UTF-8 lyrics: encoding byte, three-byte language code and
        // an empty descriptor terminator.
        val frameData = ByteArray(1 + 3 + 1 + textBytes.size) // encoding + lang + content desc null + text
        frameData[0] = 0x03 // UTF-8
        // Language code (3 bytes)
        "chi".toByteArray(Charsets.US_ASCII).copyInto(frameData, 1)
        frameData[4] = 0x00 // Content descriptor: empty
        textBytes.copyInto(frameData, 5)

        val result = ByteArrayOutputStream(10 + frameData.size)
        result.write("USLT".toByteArray(Charsets.US_ASCII))
        result.write(encodeSyncsafe(frameData.size))
        result.write(byteArrayOf(0x00, 0x00))
        result.write(frameData)
        return result.toByteArray()
    }

    /** 写入 FLAC VorbisComment */
    private fun writeFlacTags(file: File, meta: AudioMetadata): Boolean {
        // The file is only read through this handle. The early return false exits writeFlacTags
        // directly when the "fLaC" marker is missing.
        return RandomAccessFile(file, "r").use { raf ->
            data class MetaBlock(val type: Int, val data: ByteArray, val isLast: Boolean)

            val header = ByteArray(4)
            raf.read(header)
            if (String(header, Charsets.US_ASCII) != "fLaC") return false

            // 读取所有元数据块
            val blocks = mutableListOf<MetaBlock>()

            while (raf.filePointer < file.length()) {
                val blockHeader = ByteArray(4)
                if (raf.read(blockHeader) != 4) break
                // A block header is 4 bytes: the top bit marks the last block, the low 7 bits give
                // the type, and the next three bytes are a big-endian length. Example: 84 00 00 28
                // is the last block, type 4, with 40 bytes.
                val isLast = (blockHeader[0].toInt() and 0x80) != 0
                val blockType = blockHeader[0].toInt() and 0x7F
                val blockLen = ((blockHeader[1].toInt() and 0xFF) shl 16) or
                               ((blockHeader[2].toInt() and 0xFF) shl 8) or
                               (blockHeader[3].toInt() and 0xFF)

                val data = ByteArray(blockLen)
                // A short read stops parsing, and everything from the file pointer onward is then
                // copied as audio.
                if (raf.read(data) != blockLen) break

                blocks.add(MetaBlock(blockType, data, isLast))
                if (isLast) break
            }

            // 读取音频帧数据（所有剩余数据）
            val audioStart = raf.filePointer
            // The audio starts right after the last parsed block and is copied byte for byte.
            val audioData = ByteArray((file.length() - audioStart).toInt())
            raf.readFully(audioData)

            // 构建新的 VorbisComment 块
            val newComments = buildVorbisComment(meta, blocks.firstOrNull { it.type == 4 }?.data)
            // 移除旧的 VORBIS_COMMENT（其未被覆盖的字段已并入新块）；有新封面时移除旧的 PICTURE
            val filteredBlocks = blocks.filter { it.type != 4 && (it.type != 6 || meta.coverData == null) }.toMutableList()
            // Kept blocks stay in their original order, with the rebuilt comment block after them.
            // The original last-block flags are not reused; they are recomputed when writing.
            filteredBlocks.add(MetaBlock(4, newComments, false))

            // 添加 PICTURE 块（封面）
            if (meta.coverData != null) {
                // Old PICTURE blocks were removed only because a new cover is given; without one,
                // every existing picture is kept.
                val pictureData = buildFlacPictureBlock(meta.coverData, meta.coverMimeType)
                filteredBlocks.add(MetaBlock(6, pictureData, false))
            }

            // 写入新文件（先写临时文件，完成后替换原文件）
            val tmp = tempFileFor(file)
            FileOutputStream(tmp).buffered().use { out ->
                out.write("fLaC".toByteArray(Charsets.US_ASCII))
                for ((index, block) in filteredBlocks.withIndex()) {
                    val isLastBlock = (index == filteredBlocks.size - 1)
                    // Only the final block in the new list gets the 0x80 last flag, whichever
                    // block that is.
                    val blockHeader = if (isLastBlock) block.type or 0x80 else block.type
                    out.write(blockHeader)
                    // The length is written as a 24-bit big-endian value, so only its low 24 bits
                    // are kept.
                    out.write((block.data.size shr 16) and 0xFF)
                    out.write((block.data.size shr 8) and 0xFF)
                    out.write(block.data.size and 0xFF)
                    out.write(block.data)
                }
                out.write(audioData)
            }

            // The rename result is the value of the use block and so of writeFlacTags.
            tmp.renameTo(file)
        }
    }

    /** 构建 VorbisComment 块数据 */
    private fun buildVorbisComment(meta: AudioMetadata, old: ByteArray? = null): ByteArray {
        val comments = mutableListOf<String>()
        // New entries use uppercase keys, which are compared below against uppercased old keys.
        if (meta.title.isNotBlank()) comments.add("TITLE=${meta.title}")
        if (meta.artist.isNotBlank()) comments.add("ARTIST=${meta.artist}")
        if (meta.album.isNotBlank()) comments.add("ALBUM=${meta.album}")
        if (meta.lyrics.isNotBlank()) comments.add("LYRICS=${meta.lyrics}")
        // 保留旧 VorbisComment 中未被覆盖的字段
        val newKeys = comments.map { it.substringBefore('=') }
        // Old entries whose uppercased key matches a new key are dropped; the rest are appended
        // after the new ones. Old "title=Foo" gives way to a new title, while "GENRE=Rock" is
        // kept.
        if (old != null) {
            val bb = ByteBuffer.wrap(old).order(ByteOrder.LITTLE_ENDIAN)
            // Reads the vendor length at offset 0, then jumps past it and the vendor string to the
            // comment count.
            bb.position(4 + bb.int)
            repeat(bb.int) {
                // Each old entry is a little-endian length followed by that many UTF-8 bytes.
                val c = String(ByteArray(bb.int).also { bb.get(it) }, Charsets.UTF_8)
                if (c.substringBefore('=').uppercase() !in newKeys) comments.add(c)
            }
        }

        // A fixed vendor string replaces whatever vendor the old block had.
        val vendorString = "CloudMusicPro"
        val vendorBytes = vendorString.toByteArray(Charsets.UTF_8)

        // Output uses the same little-endian layout parsed above: vendor length, vendor, count,
        // then length-prefixed entries.
        val buf = ByteArrayOutputStream()
        // Vendor string length (little-endian uint32)
        buf.write(intToLE(vendorBytes.size))
        buf.write(vendorBytes)
        // Comment count
        buf.write(intToLE(comments.size))
        // Each comment: length (LE uint32) + string
        for (comment in comments) {
            val cBytes = comment.toByteArray(Charsets.UTF_8)
            buf.write(intToLE(cBytes.size))
            buf.write(cBytes)
        }
        return buf.toByteArray()
    }

    /** 构建 FLAC Picture 块 */
    private fun buildFlacPictureBlock(imageData: ByteArray, mimeType: String): ByteArray {
        // Every integer in this block is big-endian, unlike the VorbisComment. Description, width,
        // height and colour fields are left at zero.
        val mimeBytes = mimeType.toByteArray(Charsets.US_ASCII)
        val buf = ByteArrayOutputStream()

        buf.write(encodeBigEndianInt(3))  // Picture type: Cover (front)
        buf.write(encodeBigEndianInt(mimeBytes.size))
        buf.write(mimeBytes)
        buf.write(encodeBigEndianInt(0))  // Description length = 0
        buf.write(encodeBigEndianInt(0))  // Width (unknown)
        buf.write(encodeBigEndianInt(0))  // Height (unknown)
        buf.write(encodeBigEndianInt(0))  // Color depth (unknown)
        buf.write(encodeBigEndianInt(0))  // Number of colors (unknown)
        buf.write(encodeBigEndianInt(imageData.size))
        buf.write(imageData)

        return buf.toByteArray()
    }

    /** 写入时先用的临时文件，完成后替换原文件 */
    private fun tempFileFor(file: File) = File(file.path + ".tmp")

    // ===== 编码工具 =====

    private fun encodeSyncsafe(value: Int): ByteArray {
        // Splits the low 28 bits into four 7-bit groups, highest first, so no byte has its top bit
        // set. 1034 becomes 00 00 08 0A; higher bits are dropped.
        return byteArrayOf(
            ((value shr 21) and 0x7F).toByte(),
            ((value shr 14) and 0x7F).toByte(),
            ((value shr 7) and 0x7F).toByte(),
            (value and 0x7F).toByte()
        )
    }

    private fun decodeSyncsafe(data: ByteArray, offset: Int): Int {
        // Masks off each byte's top bit and joins the 7-bit groups, giving a value from 0 to
        // 268435455.
        return ((data[offset].toInt() and 0x7F) shl 21) or
               ((data[offset + 1].toInt() and 0x7F) shl 14) or
               ((data[offset + 2].toInt() and 0x7F) shl 7) or
               (data[offset + 3].toInt() and 0x7F)
    }

    private fun encodeBigEndianInt(value: Int): ByteArray {
        // toByte keeps the low 8 bits of each shift, so 1000 becomes 00 00 03 E8.
        return byteArrayOf(
            (value shr 24).toByte(),
            (value shr 16).toByte(),
            (value shr 8).toByte(),
            value.toByte()
        )
    }

    private fun intToLE(value: Int): ByteArray {
        // Low byte first: 13 becomes 0D 00 00 00.
        return byteArrayOf(
            (value and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 24) and 0xFF).toByte()
        )
    }
}
