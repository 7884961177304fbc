/*
 * Converts songs, playlists, downloaded songs and audio effect settings to and from org.json
 * objects. Lists of them are stored as one JSON array string under a LocalStorage key. saveList
 * and loadList are the generic pair, and the song, playlist and download helpers plug their
 * converters into them. Reading is lenient: missing fields become empty strings, 0 or defaults. A
 * parse failure returns an empty list or default settings instead of throwing.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.data.model.Song
import org.json.JSONArray
import org.json.JSONObject

/** 曲库的 JSON 存取（经 LocalStorage 的字符串键） */
internal object LibraryJson {
    fun songToJson(s: Song): JSONObject = JSONObject()
        .put("id", s.id).put("title", s.title).put("artist", s.artist).put("album", s.album)
        .put("duration", s.duration).put("coverUrl", s.coverUrl).put("artistUrl", s.artistUrl)
        .put("platform", s.platform).put("platformId", s.platformId).put("directUrl", s.directUrl)
        .put("lrcText", s.lrcText).put("lxPluginId", s.lxPluginId)

    /**
     * Arguments are positional, so their order must match Song's constructor and the keys written
     * by songToJson; missing keys read as an empty string or 0.
     */
    fun songFromJson(o: JSONObject) = Song(
        o.optLong("id"), o.optString("title"), o.optString("artist"), o.optString("album"), o.optLong("duration"),
        o.optString("coverUrl"), o.optString("artistUrl"), o.optString("platform"), o.optString("platformId"),
        o.optString("directUrl"), o.optString("lrcText"), o.optString("lxPluginId")
    )

    fun <T> saveList(key: String, list: List<T>, toJson: (T) -> Any) =
        LocalStorage.putString(key, JSONArray().also { a -> list.forEach { a.put(toJson(it)) } }.toString())

    /**
     * Blank stored text reads as an empty array. Any exception, including one bad element, yields
     * an empty list for the whole key.
     */
    fun <T> loadList(key: String, fromJson: (JSONArray, Int) -> T): List<T> = try {
        val a = JSONArray(LocalStorage.getString(key).ifBlank { "[]" })
        (0 until a.length()).map { fromJson(a, it) }
    } catch (_: Exception) { emptyList() }

    fun songs(key: String) = loadList(key) { a, i -> songFromJson(a.getJSONObject(i)) }
    fun saveSongs(key: String, list: List<Song>) = saveList(key, list, ::songToJson)

    fun playlistToJson(p: Playlist): JSONObject = JSONObject().put("id", p.id).put("name", p.name)
        .put("coverUrl", p.coverUrl).put("songs", JSONArray().also { a -> p.songs.forEach { a.put(songToJson(it)) } })

    fun playlistFromJson(o: JSONObject): Playlist {
        val arr = o.optJSONArray("songs") ?: JSONArray()
        val songs = (0 until arr.length()).map { songFromJson(arr.getJSONObject(it)) }
        // The count passed last is derived from the parsed songs, since playlistToJson writes no
        // count.
        return Playlist(o.optLong("id"), o.optString("name"), songs, o.optString("coverUrl"), songs.size)
    }

    fun downloadedToJson(d: DownloadedSong): JSONObject = JSONObject().put("song", songToJson(d.song))
        .put("filePath", d.filePath).put("fileSize", d.fileSize).put("platformDir", d.platformDir)

    /**
     * getJSONObject throws when the song key is absent; inside loadList, that empties the whole
     * list.
     */
    fun downloadedFromJson(o: JSONObject) = DownloadedSong(
        songFromJson(o.getJSONObject("song")), o.optString("filePath"), o.optLong("fileSize"), o.optString("platformDir")
    )

    fun effectsToJson(s: AudioEffectSettings): String = JSONObject().put("enabled", s.enabled)
        .put("eqGains", JSONArray(s.eqGains.map { it.toDouble() })).put("bassBoost", s.bassBoost.toDouble())
        .put("virtualizer", s.virtualizer.toDouble()).put("reverb", s.reverb.toDouble())
        .put("compressor", s.compressor.toDouble()).put("loudness", s.loudness.toDouble())
        .put("headphoneMode", s.headphoneMode).toString()

    fun effectsFromJson(text: String): AudioEffectSettings = try {
        val o = JSONObject(text)
        val eq = o.optJSONArray("eqGains")
        // There are always 10 gains. A missing array or missing entries give 0, and extra entries
        // are ignored; for example, 6 stored gains leave bands 6 to 9 at 0. enabled defaults to
        // true.
        AudioEffectSettings(
            o.optBoolean("enabled", true),
            List(10) { i -> eq?.optDouble(i, 0.0)?.toFloat() ?: 0f },
            o.optDouble("bassBoost", 0.0).toFloat(), o.optDouble("virtualizer", 0.0).toFloat(),
            o.optDouble("reverb", 0.0).toFloat(), o.optDouble("compressor", 0.0).toFloat(),
            o.optDouble("loudness", 0.0).toFloat(), o.optBoolean("headphoneMode", false)
        )
    } catch (_: Exception) { AudioEffectSettings() }
}
