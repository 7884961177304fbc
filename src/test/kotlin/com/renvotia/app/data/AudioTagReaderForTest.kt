/*
 * Parses tagged audio files on its own so that tests can check what a tag writer produced. One
 * function walks ID3v2.4 frames and flattens each into a string keyed by frame ID. The other walks
 * FLAC metadata blocks and collects their types, last-block flags, Vorbis comments and picture
 * MIME type. Both report the offset where audio begins, so a test can compare the bytes after it
 * with the original audio. Malformed sizes or missing terminators end in an exception, not a
 * partial result.
 */
package com.renvotia.app.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 独立的 ID3v2.4 / FLAC 读取器 */
object AudioTagReaderForTest {
    /**
     * A syncsafe integer uses 7 bits from each of four bytes, and the top bit is dropped. For
     * example, 0,0,1,82 gives 1·128 + 82 = 210.
     */
    private fun syncsafe(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0x7F) shl 21) or ((b[o + 1].toInt() and 0x7F) shl 14) or ((b[o + 2].toInt() and 0x7F) shl 7) or (b[o + 3].toInt() and 0x7F)

    /**
     * Encoding byte 3 is read as UTF-8; every other value is read as ISO-8859-1.
     */
    private fun text(enc: Int, b: ByteArray) = String(b, if (enc == 3) Charsets.UTF_8 else Charsets.ISO_8859_1)

    fun id3Frames(file: ByteArray): Map<String, String> {
        // Only version 4 is accepted. The size at bytes 6..9 excludes the 10-byte header, so the
        // tag ends at 10 + size.
        require(String(file, 0, 3, Charsets.ISO_8859_1) == "ID3" && file[3].toInt() == 4) { "不是 ID3v2.4" }
        val end = 10 + syncsafe(file, 6)
        val out = linkedMapOf<String, String>()
        var p = 10
        // The loop stops at the tag end, or at padding, where a zero byte sits in place of a frame
        // ID.
        while (p + 10 <= end && file[p].toInt() != 0) {
            val id = String(file, p, 4, Charsets.ISO_8859_1)
            val size = syncsafe(file, p + 4)
            val d = file.copyOfRange(p + 10, p + 10 + size)
            out[id] = when {
                // In a text frame the first byte is the encoding and everything after it is the
                // text, taken as is.
                id.startsWith("T") -> text(d[0].toInt(), d.copyOfRange(1, d.size))
                // USLT layout is encoding, a 3-byte language, a descriptor ending in one zero
                // byte, then the lyrics. The result is "language|lyrics".
                id == "USLT" -> String(d, 1, 3, Charsets.ISO_8859_1) + "|" + text(d[0].toInt(), d.copyOfRange(d.indexOf(0, 4) + 1, d.size))
                // APIC layout is encoding, a MIME type ending in zero, a picture-type byte, a
                // description ending in zero, then the image. The result is "mime|type|image
                // size", such as "image/png|3|700".
                id == "APIC" -> {
                    val mimeEnd = d.indexOf(0, 1)
                    val descEnd = d.indexOf(0, mimeEnd + 2)
                    "${String(d, 1, mimeEnd - 1, Charsets.ISO_8859_1)}|${d[mimeEnd + 1]}|${d.size - descEnd - 1}"
                }
                else -> ""
            }
            // Each frame takes a 10-byte header (ID, size, flags) plus its data.
            p += 10 + size
        }
        // The audio start is stored under its own key, which no real frame ID uses.
        out["AUDIO_OFFSET"] = end.toString()
        return out
    }

    /**
     * first throws NoSuchElementException when no byte from the start index on matches.
     */
    private fun ByteArray.indexOf(v: Int, from: Int): Int = (from until size).first { this[it].toInt() == v }

    /**
     * Both lists hold one entry per block in file order. comments keys are uppercased, and a
     * repeated key keeps its last value.
     */
    data class Flac(val blockTypes: List<Int>, val lastFlags: List<Boolean>, val comments: Map<String, String>, val pictureMime: String?, val audioOffset: Int)

    fun flac(file: ByteArray): Flac {
        /**
         * Each block header is one byte (bit 7 for the last-block flag, bits 0–6 for the type)
         * followed by a 24-bit big-endian length.
         */
        require(String(file, 0, 4, Charsets.ISO_8859_1) == "fLaC") { "不是 FLAC" }
        val types = mutableListOf<Int>(); val lasts = mutableListOf<Boolean>()
        val comments = linkedMapOf<String, String>(); var mime: String? = null
        var p = 4
        while (true) {
            val last = file[p].toInt() and 0x80 != 0
            val type = file[p].toInt() and 0x7F
            val len = ((file[p + 1].toInt() and 0xFF) shl 16) or ((file[p + 2].toInt() and 0xFF) shl 8) or (file[p + 3].toInt() and 0xFF)
            types += type; lasts += last
            // The wrapped buffer starts at the block data and is limited to its length, so reads
            // cannot run into the next block unnoticed.
            val bb = ByteBuffer.wrap(file, p + 4, len)
            // A Vorbis comment block uses little-endian lengths: the vendor length and vendor
            // string, a count, then for each entry a length and "KEY=value".
            if (type == 4) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                val vendorLen = bb.int
                bb.position(bb.position() + vendorLen)
                repeat(bb.int) {
                    val c = ByteArray(bb.int).also { bb.get(it) }.toString(Charsets.UTF_8)
                    comments[c.substringBefore('=').uppercase()] = c.substringAfter('=')
                }
            }
            // A picture block starts with a big-endian picture type, which is skipped, followed by
            // the MIME length and the MIME text.
            if (type == 6) {
                bb.order(ByteOrder.BIG_ENDIAN).int
                mime = ByteArray(bb.int).also { bb.get(it) }.toString(Charsets.US_ASCII)
            }
            p += 4 + len
            if (last) break
        }
        /**
         * After the block flagged last, p points at the first audio byte.
         */
        return Flac(types, lasts, comments, mime, p)
    }
}
