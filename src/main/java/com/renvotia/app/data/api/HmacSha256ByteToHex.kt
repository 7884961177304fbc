/*
 * Formats one byte as two lowercase hex digits; for example, -1 gives ff.
 */
package com.renvotia.app.data.api

/**
 * 将单个字节格式化为两位十六进制字符串
 */
internal object HmacSha256ByteToHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
