/*
 * Used with joinToString to render a digest as hex; e.g. the byte -1 formats as ff, because the
 * formatter treats a negative Byte as unsigned.
 */
package com.renvotia.app.viewmodel

/** 单个字节转两位小写十六进制 */
internal object Sha256HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
