/*
 * Matches play URL cache keys that begin with the given prefix.
 */
package com.renvotia.app.data.api

/**
 * 判断播放地址缓存键是否以指定前缀开头
 */
internal class InvalidatePlayUrlCacheKeyPredicate(private val prefix: String) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = key.startsWith(prefix)
}
