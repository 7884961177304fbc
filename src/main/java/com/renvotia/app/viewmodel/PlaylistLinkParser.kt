/*
 * Turns a pasted share text or bare numeric ID into a platform name and playlist ID, returning
 * null when no ID or known host is found.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.api.ParsedLink

/**
 * 解析 QQ音乐 / 网易云 歌单分享链接（可夹在分享文字中）或纯数字歌单 ID（按网易云处理）。
 * 不是歌单的链接返回 null。
 */
fun parsePlaylistLink(input: String): ParsedLink? {
    val text = input.trim()
    // Input that is only 5 to 20 digits is taken as a 网易云 ID.
    if (text.matches(Regex("\\d{5,20}"))) return ParsedLink("网易云", text)
    // Uses the first http(s) URL in the text, or else the whole text.
    val url = Regex("https?://\\S+").find(text)?.value ?: text
    val lower = url.lowercase()
    if (!listOf("playlist", "taoge", "disstid", "dissid").any { it in lower }) return null
    // Takes the digits after id=, disstid=, dissid= or /playlist/, so "?id=987" yields "987".
    val id = Regex("(?:[?&#](?:id|disstid|dissid)=|/playlist/)(\\d+)").find(url)?.groupValues?.get(1) ?: return null
    return when {
        "qq.com" in lower -> ParsedLink("QQ音乐", id)
        "163.com" in lower || "163cn" in lower -> ParsedLink("网易云", id)
        else -> null
    }
}
