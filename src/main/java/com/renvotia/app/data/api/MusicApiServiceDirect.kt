/*
 * Calls the platforms' web endpoints directly and maps their JSON into `Song`, `RecommendPlaylist`
 * and playlist import data. Every request goes through `platformJson` on `MusicApiService`'s
 * shared client. Songs get IDs from the same `searchIdCounter` used for server results. Lyric
 * fetchers return (original, translation) pairs, with empty strings when nothing is found. The
 * cover helpers pick a per-platform lookup through `platformKey`.
 */
package com.renvotia.app.data.api

import android.util.Base64
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.model.Song
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// 各音乐平台公开网页接口的直连客户端；主机取自 LocalStorage.platformHost(name)

private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
private const val QQ_REFERER = "https://y.qq.com/"
/**
 * A getter, so the host is read again on each use; %s takes the album mid.
 */
private val QQ_ALBUM_COVER get() = LocalStorage.platformHost("qqimg") + "/music/photo_new/T002R300x300M000%s.jpg"

private fun host(name: String) = LocalStorage.platformHost(name)

/** GET/POST 并取出 JSON（去掉 JSONP 外壳） */
private fun platformJson(url: String, referer: String? = null, form: FormBody? = null): JSONObject? {
    val builder = Request.Builder().url(url).header("User-Agent", UA)
    if (referer != null) builder.header("Referer", referer)
    if (form != null) builder.post(form)
    // `execute` blocks the calling thread; network errors and malformed JSON throw rather than
    // return null.
    MusicApiService.sharedClient().newCall(builder.build()).execute().use { resp ->
        val body = resp.body?.string() ?: return null
        // Non-2xx responses give null.
        if (!resp.isSuccessful) return null
        // Keeping only the first { through the last } strips a JSONP wrapper, so cb({...}) becomes
        // {...}; a body with no braces gives null.
        val start = body.indexOf('{')
        val end = body.lastIndexOf('}')
        return if (start < 0 || end < start) null else JSONObject(body.substring(start, end + 1))
    }
}

/**
 * A null array gives an empty list and non-object elements are skipped, so callers can chain
 * `optJSONArray(...).objects()` without null checks.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Joins artist names with "/", so two singers give A/B.
 */
private fun JSONArray?.names(): String = objects().joinToString("/") { it.optString("name") }

/**
 * Builds a `Song` with a fresh `searchIdCounter` ID and its cover normalized by
 * `firstValidImageUrl`.
 */
private fun song(title: String, artist: String, album: String, durationMs: Long, cover: String, platform: String, id: String) =
    Song(
        id = MusicApiService.searchIdCounter.incrementAndGet(), title = title, artist = artist, album = album,
        duration = durationMs, coverUrl = MusicApiService.firstValidImageUrl(cover), platform = platform, platformId = id
    )

private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

/**
 * Substring match on the lowercased name, checked in order, so "QQ音乐" gives qq; unknown platforms
 * give an empty key.
 */
private fun platformKey(platform: String): String {
    val p = platform.lowercase()
    return when {
        p.contains("qq") -> "qq"
        p.contains("网易") || p.contains("netease") -> "netease"
        p.contains("酷狗") || p.contains("kugou") -> "kugou"
        p.contains("酷我") || p.contains("kuwo") -> "kuwo"
        else -> ""
    }
}

// ===== QQ音乐 =====
private fun qqSong(o: JSONObject): Song {
    // The album mid comes from albummid or album.mid; without one, the cover stays empty.
    val mid = o.optString("albummid").ifBlank { o.optJSONObject("album")?.optString("mid").orEmpty() }
    // interval is in seconds, and songmid (else mid) becomes platformId.
    return song(
        o.optString("songname").ifBlank { o.optString("name") }, o.optJSONArray("singer").names(),
        o.optString("albumname").ifBlank { o.optJSONObject("album")?.optString("name").orEmpty() },
        o.optLong("interval") * 1000, if (mid.isBlank()) "" else QQ_ALBUM_COVER.format(mid), "QQ音乐",
        o.optString("songmid").ifBlank { o.optString("mid") }
    )
}

suspend fun MusicApiService.searchQQDirect(encoded: String, keyword: String): List<Song> {
    // First page of 20 results; encoded must already be URL-encoded.
    val json = platformJson("${host("qqsearch")}/soso/fcgi-bin/client_search_cp?format=json&p=1&n=20&w=$encoded", QQ_REFERER)
    return json?.optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list").objects().map(::qqSong)
}

suspend fun MusicApiService.fetchQQLyricDirect(songId: String): Pair<String, String> {
    val json = platformJson(
        "${host("qqsearch")}/lyric/fcgi-bin/fcg_query_lyric_new.fcg?format=json&nobase64=1&songmid=${enc(songId)}", QQ_REFERER
    ) ?: return Pair("", "")
    return Pair(json.optString("lyric"), json.optString("trans"))
}

suspend fun MusicApiService.fetchQQPlaylistDirect(id: String): MusicApiService.ImportedPlaylistData? {
    val json = platformJson(
        "${host("qqsearch")}/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg?type=1&json=1&utf8=1&onlysong=0&format=json&disstid=${enc(id)}",
        QQ_REFERER
    )
    // Only the first cdlist entry is used, and none gives null.
    val cd = json?.optJSONArray("cdlist")?.optJSONObject(0) ?: return null
    return MusicApiService.ImportedPlaylistData(
        cd.optString("dissname"), MusicApiService.extractPlaylistCoverUrl(cd), cd.optJSONArray("songlist").objects().map(::qqSong)
    )
}

suspend fun MusicApiService.fetchQQOfficialFeaturedPlaylists(limit: Int): List<RecommendPlaylist> {
    // The request is JSON sent URL-encoded in the data query parameter, with size set to limit.
    val req = """{"comm":{"ct":24},"playlist":{"module":"playlist.PlayListPlazaServer","method":"get_playlist_by_category","param":{"id":10000000,"curPage":1,"size":$limit,"order":5,"titleid":10000000}}}"""
    val json = platformJson("${host("qq")}/cgi-bin/musicu.fcg?format=json&data=${enc(req)}", QQ_REFERER)
    // tid becomes playlistId and access_num the play count.
    return json?.optJSONObject("playlist")?.optJSONObject("data")?.optJSONArray("v_playlist").objects().map {
        RecommendPlaylist(it.optString("title"), MusicApiService.firstValidImageUrl(it.optString("cover_url_medium")),
            it.optLong("access_num"), "QQ音乐", it.optString("tid"))
    }
}

// ===== 网易云 =====
private fun neteaseSong(o: JSONObject): Song {
    // Accepts both the al/ar and album/artists field names.
    val album = o.optJSONObject("al") ?: o.optJSONObject("album")
    // dt, else duration, is used as is, with no seconds conversion.
    return song(
        o.optString("name"), (o.optJSONArray("ar") ?: o.optJSONArray("artists")).names(), album?.optString("name").orEmpty(),
        if (o.has("dt")) o.optLong("dt") else o.optLong("duration"), album?.optString("picUrl").orEmpty(), "网易云", o.optString("id")
    )
}

/** /api/v3/song/detail，c 参数按给定格式拼接 */
private fun neteaseSongDetails(ids: List<Long>, cParam: (Long) -> CharSequence): List<JSONObject> =
    ids.chunked(500).flatMap { chunk ->
        val form = FormBody.Builder()
            .add("c", chunk.joinToString(",", "[", "]", transform = cParam))
            .add("ids", chunk.joinToString(",", "[", "]", transform = NeteaseSongDetailsIdsParam))
            .build()
        // IDs go in chunks of 500, one POST each, with c built by cParam and ids by
        // `NeteaseSongDetailsIdsParam`. 1200 IDs make three requests (500, 500 and 200) whose
        // songs are concatenated.
        platformJson("${host("netease")}/api/v3/song/detail", form = form)?.optJSONArray("songs").objects()
    }

/**
 * n=1000 asks the playlist detail for up to 1000 tracks.
 */
private fun neteasePlaylist(id: String): JSONObject? =
    platformJson("${host("netease")}/api/v6/playlist/detail?n=1000&id=${enc(id)}")?.optJSONObject("playlist")

suspend fun MusicApiService.searchNeteaseDirect(encoded: String, keyword: String): List<Song> {
    val json = platformJson("${host("netease")}/api/search/get/web?type=1&limit=20&offset=0&s=$encoded")
    return json?.optJSONObject("result")?.optJSONArray("songs").objects().map(::neteaseSong)
}

/** 返回 (原文歌词，有逐字 YRC 时取 YRC；翻译) */
suspend fun MusicApiService.fetchNeteaseLyricDirect(songId: String): Pair<String, String> {
    val json = platformJson("${host("netease")}/api/song/lyric?lv=1&tv=1&yv=1&id=${enc(songId)}") ?: return Pair("", "")
    fun part(key: String) = json.optJSONObject(key)?.optString("lyric").orEmpty()
    // Word-timed yrc is preferred over plain lrc; tlyric supplies the translation.
    return Pair(part("yrc").ifBlank { part("lrc") }, part("tlyric"))
}

/**
 * Maps song ID to al.picUrl and drops songs without a usable cover.
 */
suspend fun MusicApiService.fetchNeteaseCovers(ids: List<Long>): Map<Long, String> =
    neteaseSongDetails(ids, FetchNeteaseCoversCParam)
        .associate { it.optLong("id") to firstValidImageUrl(it.optJSONObject("al")?.optString("picUrl")) }
        .filterValues { it.isNotBlank() }

suspend fun MusicApiService.fetchNeteasePlaylistDirect(id: String): MusicApiService.ImportedPlaylistData? {
    val playlist = neteasePlaylist(id) ?: return null
    // trackIds, when present, are resolved to full song details; otherwise the embedded tracks
    // array is used.
    val ids = playlist.optJSONArray("trackIds").objects().map { it.optLong("id") }
    val tracks = if (ids.isEmpty()) playlist.optJSONArray("tracks").objects()
    else neteaseSongDetails(ids, FetchNeteasePlaylistDirectCParam)
    return MusicApiService.ImportedPlaylistData(playlist.optString("name"), extractPlaylistCoverUrl(playlist), tracks.map(::neteaseSong))
}

suspend fun MusicApiService.fetchNeteaseOfficialFeaturedPlaylists(limit: Int): List<RecommendPlaylist> {
    val json = platformJson("${host("netease")}/api/playlist/highquality/list?cat=${enc("全部")}&limit=$limit")
    return json?.optJSONArray("playlists").objects().map {
        RecommendPlaylist(it.optString("name"), extractPlaylistCoverUrl(it), it.optLong("playCount"), "网易云", it.optString("id"))
    }
}

// ===== 酷狗 =====
suspend fun MusicApiService.searchKugouDirect(encoded: String, keyword: String): List<Song> {
    val json = platformJson("${host("kugou")}/api/v3/search/song?format=json&page=1&pagesize=20&showtype=1&keyword=$encoded")
    // hash becomes the song's platformId; duration is in seconds.
    return json?.optJSONObject("data")?.optJSONArray("info").objects().map {
        song(it.optString("songname"), it.optString("singername"), it.optString("album_name"), it.optLong("duration") * 1000,
            it.optJSONObject("trans_param")?.optString("union_cover").orEmpty(), "酷狗", it.optString("hash"))
    }
}

suspend fun MusicApiService.fetchKugouLyricDirect(songId: String): Pair<String, String> {
    // Two steps: find the first lyric candidate by song hash, then download it with that
    // candidate's id and accesskey.
    val candidate = platformJson("${host("kugoulyric")}/search?ver=1&man=yes&client=mobi&hash=${enc(songId)}")
        ?.optJSONArray("candidates")?.optJSONObject(0) ?: return Pair("", "")
    val content = platformJson(
        "${host("kugoulyric")}/download?ver=1&client=pc&fmt=lrc&charset=utf8&id=${enc(candidate.optString("id"))}" +
            "&accesskey=${enc(candidate.optString("accesskey"))}"
    )?.optString("content").orEmpty()
    // content is Base64 LRC decoded as UTF-8; this source never gives a translation.
    return Pair(if (content.isBlank()) "" else String(Base64.decode(content, Base64.DEFAULT), Charsets.UTF_8), "")
}

suspend fun MusicApiService.fetchKugouOfficialFeaturedPlaylists(limit: Int): List<RecommendPlaylist> {
    val json = platformJson("${host("kugou")}/api/v3/category/special?categoryid=0&page=1&sort=3&pagesize=$limit")
    return json?.optJSONObject("data")?.optJSONArray("info").objects().map {
        RecommendPlaylist(it.optString("specialname"), firstValidImageUrl(it.optString("imgurl")), it.optLong("playcount"),
            "酷狗", it.optString("specialid"))
    }
}

// ===== 酷我 =====
suspend fun MusicApiService.searchKuwoDirect(encoded: String, keyword: String): List<Song> {
    val json = platformJson("${host("kuwo")}/r.s?client=kt&ft=music&rformat=json&encoding=utf8&vermerge=1&pn=0&rn=20&all=$encoded")
    // MUSICRID loses its MUSIC_ prefix, so MUSIC_123 gives 123; search results carry no cover.
    return json?.optJSONArray("abslist").objects().map {
        song(it.optString("SONGNAME"), it.optString("ARTIST"), it.optString("ALBUM"), it.optLong("DURATION") * 1000, "",
            "酷我", it.optString("MUSICRID").removePrefix("MUSIC_"))
    }
}

/**
 * Shared by the lyric and cover lookups; returns the data object holding lrclist and songinfo.
 */
private fun kuwoSongInfoAndLrc(songId: String): JSONObject? =
    platformJson("${host("kuwoapi")}/newh5/singles/songinfoandlrc?httpsStatus=1&musicId=${enc(songId)}")?.optJSONObject("data")

suspend fun MusicApiService.fetchKuwoLyricDirect(songId: String): Pair<String, String> {
    // Each entry's time in seconds becomes an LRC stamp with centiseconds: 12.5 gives [00:12.50],
    // and an unparseable time gives [00:00.00].
    val lrc = kuwoSongInfoAndLrc(songId)?.optJSONArray("lrclist").objects().joinToString("\n") {
        val t = it.optString("time").toDoubleOrNull() ?: 0.0
        val ms = (t * 1000).toLong()
        "[%02d:%02d.%02d]%s".format(ms / 60_000, ms / 1000 % 60, ms % 1000 / 10, it.optString("lineLyric"))
    }
    return Pair(lrc, "")
}

suspend fun MusicApiService.fetchKuwoOfficialFeaturedPlaylists(limit: Int): List<RecommendPlaylist> {
    val json = platformJson("${host("kuwoapi")}/api/pc/classify/playlist/getRcmPlayList?pn=1&order=hot&rn=$limit")
    return json?.optJSONObject("data")?.optJSONArray("data").objects().map {
        RecommendPlaylist(it.optString("name"), firstValidImageUrl(it.optString("img")), it.optLong("listencnt"), "酷我", it.optString("id"))
    }
}

// ===== 官方封面 =====
suspend fun MusicApiService.fetchOfficialCoverForSong(song: Song): String {
    val id = song.platformId
    // The search query is "title artist", URL-encoded, used by the QQ and kugou branches.
    val query = enc("${song.title} ${song.artist}".trim())
    // NetEase looks up by numeric ID, and a non-numeric ID gives an empty string. kuwo reads
    // songinfo.pic, while QQ and kugou search and take the result whose ID matches,
    // case-insensitively for kugou hashes.
    return when (platformKey(song.platform)) {
        "netease" -> id.toLongOrNull()?.let { fetchNeteaseCovers(listOf(it))[it] }.orEmpty()
        "kuwo" -> kuwoSongInfoAndLrc(id)?.optJSONObject("songinfo")?.optString("pic").orEmpty()
        "qq" -> searchQQDirect(query, song.title).firstOrNull { it.platformId == id }?.coverUrl.orEmpty()
        "kugou" -> searchKugouDirect(query, song.title).firstOrNull { it.platformId.equals(id, true) }?.coverUrl.orEmpty()
        else -> ""
    }
}

suspend fun MusicApiService.fetchOfficialRecommendPlaylistCover(platform: String, playlistId: String, name: String): String {
    // Takes the first entry whose playlistId or name matches.
    fun List<RecommendPlaylist>.pick() = firstOrNull { it.playlistId == playlistId || it.name == name }?.coverUrl.orEmpty()
    // QQ and NetEase read the playlist itself, while kugou and kuwo fetch 60 featured playlists
    // and pick from them.
    return when (platformKey(platform)) {
        "qq" -> fetchQQPlaylistDirect(playlistId)?.coverUrl.orEmpty()
        "netease" -> neteasePlaylist(playlistId)?.let { extractPlaylistCoverUrl(it) }.orEmpty()
        "kugou" -> fetchKugouOfficialFeaturedPlaylists(60).pick()
        "kuwo" -> fetchKuwoOfficialFeaturedPlaylists(60).pick()
        else -> ""
    }
}
