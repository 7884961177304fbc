/*
 * Server requests go through `serverCall`, which puts the last healthy base first, signs each
 * request and retries in rounds. It also feeds a shared failure counter that refuses all server
 * calls for 30 seconds once three calls fail with no success between them. Public fetch methods
 * hand their work to separate body objects run on the IO dispatcher. The JSON helpers turn
 * responses into `Song` values with fresh IDs from `searchIdCounter` and normalized cover URLs.
 * Covers persist in two `DiskCoverCache` instances, and short-lived results sit in `TtlCache` maps
 * read and written through `cacheGet` and `cacheSet`. Lyric helpers parse LRC and word-timed YRC,
 * attach translations by nearest timestamp and spread synthetic word timings over untimed lines.
 */
package com.renvotia.app.data.api

import android.content.Context
import android.util.Log
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.RemoteConfig
import com.renvotia.app.data.model.LyricLine
import com.renvotia.app.data.model.LyricWord
import com.renvotia.app.data.model.Song
import java.net.URLEncoder
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 在线音乐服务：服务端接口（地址取自设置，带签名头与熔断）、各平台直连接口、歌词解析与封面缓存。
 */
object MusicApiService {
    private const val TAG = "MusicAPI"
    /**
     * Number of failed `serverCall` invocations, counted since the last success, that opens the
     * circuit.
     */
    private const val FAILURE_THRESHOLD = 3
    /**
     * How long, in milliseconds, `isServerAvailable` reports false after the circuit opens.
     */
    private const val CIRCUIT_OPEN_MS = 30_000L

    data class InitData(
        val hotChart: List<Song>,
        val risingChart: List<Song>,
        val newChart: List<Song>,
        val originalChart: List<Song>
    )

    data class ImportedPlaylistData(val name: String, val coverUrl: String, val songs: List<Song>)

    /** 带过期时间的内存缓存 */
    class TtlCache<T> {
        /**
         * Maps each key to its value and an absolute expiry time in epoch milliseconds; expired
         * entries stay until `cacheGet` reads them.
         */
        internal val entries = ConcurrentHashMap<String, Pair<T, Long>>()
    }

    // ===== HTTP 客户端 =====
    private val baseClient: OkHttpClient by lazy {
        // Shared default client. `longClient` and `searchClient` derive from it with `newBuilder`,
        // so they share its connection pool and dispatcher and change only the timeouts.
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    val longClient: OkHttpClient by lazy { baseClient.newBuilder().readTimeout(30, TimeUnit.SECONDS).build() }
    val searchClient: OkHttpClient by lazy {
        baseClient.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
    }

    fun sharedClient(): OkHttpClient = baseClient

    /** 封面缓存与服务端设置都保存在 LocalStorage 中 */
    fun init(context: Context) = LocalStorage.init(context)

    // ===== 服务端地址与熔断 =====
    val serverConsecutiveFailures = AtomicInteger(0)
    /**
     * Epoch milliseconds before which every server call is refused; 0 means the circuit is closed.
     */
    @Volatile private var circuitOpenUntil = 0L
    /**
     * Base URL that last answered; it is preferred only while it is still in the configured list.
     */
    @Volatile private var lastHealthyServer = ""

    /** 设置中的服务端地址（可用逗号分隔多个），未设置时为空 */
    fun serverBaseUrls(): List<String> =
        LocalStorage.serverBaseUrl().split(',', ' ', '\n').map { it.trim().trimEnd('/') }.filter { it.isNotBlank() }

    val preferredServerUrl: String
        get() {
            // `serverBaseUrls` splits on commas, spaces and newlines and strips trailing slashes,
            // so "a/, b" yields a and b.
            val bases = serverBaseUrls()
            // Falls back to the first configured URL, or to an empty string when none is set.
            return lastHealthyServer.takeIf { it in bases } ?: bases.firstOrNull().orEmpty()
        }

    /**
     * Joins with exactly one slash: base "a/" with path "api" gives "a/api", and path "/api" gives
     * the same.
     */
    fun buildServerUrl(base: String, path: String): String =
        base.trimEnd('/') + if (path.startsWith("/")) path else "/$path"

    /**
     * False when no server is configured or while the circuit is open; `serverCall` checks this
     * before any request.
     */
    fun isServerAvailable(): Boolean =
        serverBaseUrls().isNotEmpty() && System.currentTimeMillis() >= circuitOpenUntil

    fun markServerHealthy(baseUrl: String) {
        // Any success closes the circuit and clears the failure count.
        serverConsecutiveFailures.set(0)
        circuitOpenUntil = 0L
        if (baseUrl.isNotBlank()) lastHealthyServer = baseUrl.trimEnd('/')
    }

    fun markServerFailed() {
        // The counter is not reset when the circuit opens, so after the 30-second wait one more
        // failure reopens it until a success calls `markServerHealthy`.
        if (serverConsecutiveFailures.incrementAndGet() >= FAILURE_THRESHOLD) {
            circuitOpenUntil = System.currentTimeMillis() + CIRCUIT_OPEN_MS
        }
    }

    /** 设备 ID、时间戳与 HMAC-SHA256 签名（密钥取自设置，未设置时不签名） */
    fun attachServerAuthHeaders(builder: Request.Builder, withDeviceId: Boolean): Request.Builder {
        // Builds a throwaway request only to read the method and URL, so the caller must set the
        // URL and method (such as post) before calling.
        val request = builder.build()
        val timestamp = System.currentTimeMillis().toString()
        // `serverCall` passes false, so its signatures use an empty device ID and it sends no
        // X-Device-Id header.
        val deviceId = if (withDeviceId) LocalStorage.loadOrCreateDeviceId() else ""
        builder.header("X-Timestamp", timestamp)
        if (deviceId.isNotEmpty()) builder.header("X-Device-Id", deviceId)
        val key = LocalStorage.serverSignKey()
        if (key.isNotEmpty()) {
            // The signed target is the encoded path plus query, such as
            // "/api/hotchart?platform=qq&num=50". The signed string joins method, target,
            // timestamp and device ID with newlines.
            val target = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
            builder.header("X-Signature", hmacSha256(key, "${request.method}\n$target\n$timestamp\n$deviceId"))
        }
        return builder
    }

    private fun hmacSha256(key: String, data: String): String {
        // Key and data are encoded as UTF-8, and the 32-byte digest becomes 64 lowercase hex
        // characters through `HmacSha256ByteToHex`.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(data.toByteArray()).joinToString("", transform = HmacSha256ByteToHex)
    }

    /** GET 服务端接口：依次尝试各地址，共 retries 轮；无服务端或熔断中返回 null */
    suspend fun serverGet(path: String, client: OkHttpClient = sharedClient(), retries: Int = 2): String? =
        serverCall(path, client, retries) { it }

    /**
     * POSTs JSON in a single round, so each base is tried once and no retry delay applies.
     */
    suspend fun serverPost(path: String, jsonBody: String): String? =
        serverCall(path, sharedClient(), 1) { it.post(jsonBody.toRequestBody("application/json".toMediaType())) }

    private suspend fun serverCall(
        path: String,
        client: OkHttpClient,
        retries: Int,
        method: (Request.Builder) -> Request.Builder
    ): String? {
        // Returns at once, without counting a failure, while the circuit is open or no server is
        // set.
        if (!isServerAvailable()) return null
        // The stable sort moves the preferred base to the front and keeps the rest in configured
        // order.
        val bases = serverBaseUrls().sortedByDescending { it == preferredServerUrl }
        // Zero or negative retries still give one round.
        val rounds = retries.coerceAtLeast(1)
        for (round in 0 until rounds) {
            for (base in bases) {
                try {
                    val request = attachServerAuthHeaders(method(Request.Builder().url(buildServerUrl(base, path))), false).build()
                    // `use` closes the response on every path, including the early return of the
                    // body.
                    client.newCall(request).execute().use { response ->
                        val body = response.body?.string()
                        // Any status below 500 that has a body counts as success and marks that
                        // base healthy, including 4xx error bodies. 5xx responses and exceptions
                        // move on to the next base.
                        if (body != null && response.code < 500) {
                            markServerHealthy(base)
                            return body
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "服务端请求失败 $base$path: ${e.message}")
                }
            }
            // Backoff grows per round: 300 ms after the first round and 600 ms after the second,
            // with none after the last.
            if (round < rounds - 1) delay(300L * (round + 1))
        }
        // One failure is counted per call, however many bases and rounds were tried.
        markServerFailed()
        return null
    }

    // ===== 缓存 =====
    val hotChartCache = TtlCache<List<Song>>()
    val searchCache = TtlCache<List<Song>>()
    val lyricsCache = TtlCache<List<LyricLine>>()
    val playUrlCache = TtlCache<MusicUrlResult>()

    fun <T> cacheGet(cache: TtlCache<T>, key: String): T? {
        // A missing or expired key gives null, and expired entries are removed here rather than in
        // the background.
        val (value, expiresAt) = cache.entries[key] ?: return null
        if (System.currentTimeMillis() >= expiresAt) {
            cache.entries.remove(key)
            return null
        }
        return value
    }

    fun <T> cacheSet(cache: TtlCache<T>, key: String, value: T, ttlMs: Long) {
        // Replaces any existing entry and restarts its lifetime from now.
        cache.entries[key] = value to System.currentTimeMillis() + ttlMs
    }

    fun invalidatePlayUrlCache(platform: String, songId: String) {
        // The trailing colon keeps song 12 from also clearing keys for song 123; every key under
        // that song's prefix is removed.
        playUrlCache.entries.keys.removeAll(InvalidatePlayUrlCacheKeyPredicate("p:$platform:$songId:"))
    }

    // ===== 服务端接口（主体在各 …Body 类中） =====
    suspend fun fetchInitData(): InitData? = withContext(Dispatchers.IO, FetchInitDataBody())
    /**
     * Each body object is a suspend (`CoroutineScope`) -> T value passed as the block of
     * `withContext`, so its `invoke` runs on the IO dispatcher.
     */
    suspend fun fetchAllHotChart(): List<Song> = withContext(Dispatchers.IO, FetchAllHotChartBody())
    suspend fun fetchQQHotChart(num: Int = 50): List<Song> = withContext(Dispatchers.IO, FetchQQHotChartBody(num))
    suspend fun fetchNeteaseHotChart(): List<Song> = withContext(Dispatchers.IO, FetchNeteaseHotChartBody())
    suspend fun fetchKuwoHotChart(): List<Song> = withContext(Dispatchers.IO, FetchKuwoHotChartBody())
    suspend fun fetchKugouHotChart(): List<Song> = withContext(Dispatchers.IO, FetchKugouHotChartBody())

    suspend fun searchByKeyword(keyword: String): List<Song> =
        withContext(Dispatchers.IO, SearchByKeywordBody(keyword))

    /** 四个平台并行直连搜索 */
    suspend fun searchDirectAllPlatforms(keyword: String): List<Song> = coroutineScope {
        // The keyword is URL-encoded once and shared by all four tasks, which also get the raw
        // keyword.
        val encoded = URLEncoder.encode(keyword, "UTF-8")
        // `awaitAll` waits for all four tasks; if one fails, it rethrows and `coroutineScope`
        // cancels the rest. Songs from disabled platforms are dropped after the merge.
        listOf(
            async(Dispatchers.IO, block = SearchQQDirectTask(encoded, keyword)),
            async(Dispatchers.IO, block = SearchNeteaseDirectTask(encoded, keyword)),
            async(Dispatchers.IO, block = SearchKugouDirectTask(encoded, keyword)),
            async(Dispatchers.IO, block = SearchKuwoDirectTask(encoded, keyword))
        ).awaitAll().flatten().filter { RemoteConfig.isPlatformEnabled(it.platform) }
    }

    suspend fun fetchLyrics(platform: String, songId: String): List<LyricLine> =
        withContext(Dispatchers.IO, FetchLyricsBody(platform, songId))

    suspend fun fetchLyricsDirect(platform: String, songId: String): List<LyricLine> =
        withContext(Dispatchers.IO, FetchLyricsDirectBody(platform, songId))

    suspend fun fetchMusicUrl(platform: String, songId: String, quality: String): MusicUrlResult =
        withContext(Dispatchers.IO, FetchMusicUrlBody(platform, songId, quality))

    suspend fun fetchPlaylistImport(platform: String, playlistId: String): ImportedPlaylistData? =
        withContext(Dispatchers.IO, FetchPlaylistImportBody(platform, playlistId))

    suspend fun fetchRecommendPlaylists(): List<RecommendPlaylist> =
        withContext(Dispatchers.IO, FetchRecommendPlaylistsBody())

    suspend fun fetchOfficialFeaturedPlaylists(totalLimit: Int = 60, perPlatformLimit: Int = 20): List<RecommendPlaylist> =
        withContext(Dispatchers.IO, FetchOfficialFeaturedPlaylistsBody(totalLimit, perPlatformLimit))

    suspend fun enrichRecommendPlaylistCovers(
        playlists: List<RecommendPlaylist>,
        maxLookup: Int = 12,
        parallelism: Int = 4
    ): List<RecommendPlaylist> =
        withContext(Dispatchers.IO, EnrichRecommendPlaylistCoversBody(playlists, maxLookup, parallelism))

    suspend fun enrichMissingSongCovers(songs: List<Song>, maxSongs: Int, maxConcurrency: Int): List<Song> =
        withContext(Dispatchers.IO, EnrichMissingSongCoversBody(songs, maxSongs, maxConcurrency))

    suspend fun parseDouyinLink(shareUrl: String): Song? =
        withContext(Dispatchers.IO, ParseDouyinLinkBody(shareUrl))

    fun addRecommendPlaylist(out: MutableList<RecommendPlaylist>, seen: MutableSet<String>, playlist: RecommendPlaylist) {
        // Blank IDs or names are skipped, and only the first playlist with a given
        // platform:playlistId key is added.
        if (playlist.playlistId.isBlank() || playlist.name.isBlank()) return
        if (seen.add("${playlist.platform}:${playlist.playlistId}")) out += playlist
    }

    // ===== 歌曲 JSON =====
    val searchIdCounter = AtomicLong(System.currentTimeMillis())

    /** 解析 {"data":[歌曲…]} */
    fun parseSongArray(body: String?): List<Song> {
        if (body.isNullOrBlank()) return emptyList()
        // Invalid JSON or a missing data array gives an empty list instead of an exception.
        val arr = try { JSONObject(body).optJSONArray("data") } catch (_: Exception) { null } ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // The cover comes from the song's own fields first, then from the disk cover cache
            // keyed by platform and platformId.
            val platform = o.optString("platform")
            // platformId falls back to songId, and the title below falls back to name.
            val platformId = o.optString("platformId").ifBlank { o.optString("songId") }
            // Values from 1 to 3599 are read as seconds and converted, so 245 becomes 245000; 0
            // and values of 3600 or more are kept as milliseconds.
            val duration = o.optLong("duration")
            // Each parsed song takes the next value of `searchIdCounter`, which starts at the
            // current time, so IDs from it never repeat within one process.
            Song(
                id = searchIdCounter.incrementAndGet(),
                title = o.optString("title").ifBlank { o.optString("name") },
                artist = o.optString("artist"),
                album = o.optString("album"),
                duration = if (duration in 1..3599) duration * 1000 else duration,
                coverUrl = firstValidImageUrl(extractSongCoverUrl(o), cachedSongCover(platform, platformId)),
                artistUrl = extractArtistPicUrl(o),
                platform = platform,
                platformId = platformId,
                directUrl = o.optString("directUrl"),
                lrcText = o.optString("lrcText")
            )
        }
    }

    /** 按流模式在直链与服务端流地址间选择，返回 (地址, 是否流地址) */
    fun choosePlayableUrl(streamParam: String, directUrl: String?, rawUrl: String?): Pair<String?, Boolean> {
        // The literal string "null" is treated like a missing URL.
        val direct = directUrl?.takeIf { it.isNotBlank() && it != "null" }
        val raw = rawUrl?.takeIf { it.isNotBlank() && it != "null" }
        return when {
            // Mode "0" prefers the direct URL and mode "1" prefers the raw stream URL. Any other
            // mode, or a missing preferred URL, falls back to raw and then direct; mode "0" with
            // no direct URL returns (raw, true).
            streamParam == "0" && direct != null -> direct to false
            // The flag is false when the raw URL equals the direct one.
            streamParam == "1" && raw != null -> raw to (raw != direct)
            raw != null -> raw to (raw != direct)
            else -> direct to false
        }
    }

    fun firstValidImageUrl(vararg urls: String?): String {
        for (u in urls) {
            // A {size} placeholder becomes 400 before the checks.
            val s = u?.trim().orEmpty().replace("{size}", "400")
            // A value starting with // is prefixed with https:, non-URL values are skipped, and
            // the first accepted argument wins.
            if (s.startsWith("//")) return "https:$s"
            if (s.startsWith("http://") || s.startsWith("https://")) return s
        }
        // Empty string when no argument is an http or https URL.
        return ""
    }

    /**
     * Fields are checked in this order, ending with the nested album or al picUrl.
     */
    fun extractSongCoverUrl(obj: JSONObject): String = firstValidImageUrl(
        obj.optString("coverUrl"), obj.optString("cover"), obj.optString("pic"), obj.optString("picUrl"),
        obj.optString("img"), obj.optJSONObject("album")?.optString("picUrl"), obj.optJSONObject("al")?.optString("picUrl")
    )

    fun extractArtistPicUrl(obj: JSONObject): String = firstValidImageUrl(
        obj.optString("artistUrl"), obj.optString("artistPic"), obj.optString("artistPicUrl"), obj.optString("singerPic")
    )

    fun extractPlaylistCoverUrl(obj: JSONObject): String = firstValidImageUrl(
        obj.optString("coverUrl"), obj.optString("coverImgUrl"), obj.optString("cover"), obj.optString("pic"),
        obj.optString("picUrl"), obj.optString("logo"), obj.optString("imgurl")
    )

    // ===== 封面缓存（保存在 LocalStorage 中的 JSON） =====
    private class DiskCoverCache(private val storageKey: String) {
        // Keys are platform:id and values are cover URLs.
        private val map = ConcurrentHashMap<String, String>()
        @Volatile private var loaded = false
        @Volatile private var dirty = false

        fun ensureLoaded() {
            // Double-checked load: the volatile flag skips the lock after the first load.
            if (loaded) return
            synchronized(this) {
                if (loaded) return
                try {
                    val json = JSONObject(LocalStorage.getString(storageKey).ifBlank { "{}" })
                    // `putIfAbsent` keeps any in-memory entry over the stored one.
                    json.keys().forEach { k -> map.putIfAbsent(k, json.optString(k)) }
                } catch (e: Exception) {
                    Log.w(TAG, "封面缓存读取失败: ${e.message}")
                }
                // Set even after a read failure, so the cache then starts empty and never rereads
                // storage.
                loaded = true
            }
        }

        fun get(platform: String, id: String): String {
            // A blank platform or id always misses.
            if (platform.isBlank() || id.isBlank()) return ""
            ensureLoaded()
            return map["$platform:$id"].orEmpty()
        }

        fun put(platform: String, id: String, url: String, flush: Boolean) {
            if (platform.isBlank() || id.isBlank() || url.isBlank()) return
            ensureLoaded()
            // Only a changed value marks the cache dirty, so repeated puts of the same URL cause
            // no write.
            if (map.put("$platform:$id", url) != url) dirty = true
            if (flush) flushIfDirty()
        }

        fun flushIfDirty() {
            if (!dirty) return
            dirty = false
            try {
                val json = JSONObject()
                // At most 3000 entries are written; the in-memory map itself is not trimmed.
                map.entries.toList().takeLast(3000).forEach { json.put(it.key, it.value) }
                LocalStorage.putString(storageKey, json.toString())
            } catch (e: Exception) {
                Log.w(TAG, "封面缓存保存失败: ${e.message}")
            }
        }
    }

    /**
     * Two independent caches, each stored under its own LocalStorage key.
     */
    private val songCovers = DiskCoverCache("song_cover_cache")
    private val recommendCovers = DiskCoverCache("recommend_cover_cache")

    fun ensureSongCoverCacheLoaded() = songCovers.ensureLoaded()
    fun cachedSongCover(platform: String, platformId: String): String = songCovers.get(platform, platformId)
    fun cacheSongCover(platform: String, platformId: String, url: String, flush: Boolean) =
        songCovers.put(platform, platformId, url, flush)
    fun flushSongCoverCacheIfDirty() = songCovers.flushIfDirty()

    fun rememberSongCovers(songs: List<Song>, overwrite: Boolean) {
        for (s in songs) {
            // With overwrite false, only songs lacking a cached cover are stored; with true, the
            // song's cover replaces the cached one.
            if (s.coverUrl.isNotBlank() && (overwrite || cachedSongCover(s.platform, s.platformId).isBlank())) {
                cacheSongCover(s.platform, s.platformId, s.coverUrl, false)
            }
        }
        // One save after the loop instead of one per song.
        flushSongCoverCacheIfDirty()
    }

    fun ensureRecommendCoverCacheLoaded() = recommendCovers.ensureLoaded()
    fun cachedRecommendCover(platform: String, playlistId: String): String = recommendCovers.get(platform, playlistId)
    fun cacheRecommendCover(platform: String, playlistId: String, url: String, flush: Boolean) =
        recommendCovers.put(platform, playlistId, url, flush)
    fun flushRecommendCoverCacheIfDirty() = recommendCovers.flushIfDirty()

    // ===== 歌词解析 =====
    private val lrcStamp = Regex("""^\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    /**
     * Line header [start,duration]; only start becomes the line time.
     */
    private val yrcLineHead = Regex("""^\[(\d+),(\d+)]""")
    /**
     * Word token (start,duration,n) followed by text up to the next parenthesis; n is matched but
     * not kept.
     */
    private val yrcWord = Regex("""\((\d+),(\d+),\d+\)([^(]*)""")

    /** LRC（含逐字 YRC 行时按 YRC 解析） */
    fun parseLrc(text: String): List<LyricLine> {
        // Text counts as YRC if any trimmed line starts with [digits,digits]. If YRC parsing
        // yields no lines, standard LRC is used instead.
        if (text.lineSequence().any { yrcLineHead.containsMatchIn(it.trim()) }) {
            val yrc = parseYrc(text)
            if (yrc.isNotEmpty()) return yrc
        }
        return parseLrcStandard(text)
    }

    /** 标准 LRC：一行多个时间戳时每个时间戳各成一行 */
    fun parseLrcStandard(text: String): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        for (raw in text.lines()) {
            var rest = raw.trim()
            val stamps = mutableListOf<Long>()
            while (true) {
                // Matches [mm:ss], [mm:ss.f] or [mm:ss:f] with one to three fraction digits at the
                // start of rest, so stacked stamps are consumed one by one.
                val m = lrcStamp.find(rest) ?: break
                val (mm, ss, frac) = m.destructured
                // The fraction is right-padded to milliseconds: ".5" gives 500, ".05" gives 50 and
                // none gives 0, so [01:02.5] is 62500 ms.
                stamps += mm.toLong() * 60_000 + ss.toLong() * 1000 + (frac.padEnd(3, '0').toLongOrNull() ?: 0L)
                rest = rest.substring(m.range.last + 1).trimStart()
            }
            // Lines with no timestamp, such as [ti:...] tags, add nothing.
            // "[00:10.00][01:20.00]La" adds two lines, at 10000 and 80000 ms, both with text La.
            stamps.forEach { lines += LyricLine(timeMs = it, text = rest.trim()) }
        }
        // Order comes from `ParseLrcStandardLineTimeComparator`.
        return lines.sortedWith(ParseLrcStandardLineTimeComparator())
    }

    /** 网易云 YRC：[行起点,行时长](字起点,字时长,0)字… */
    fun parseYrc(text: String): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        for (raw in text.lines()) {
            val line = raw.trim()
            // Lines without a [start,duration] header are skipped.
            val head = yrcLineHead.find(line) ?: continue
            val rawWords = yrcWord.findAll(line.substring(head.range.last + 1)).map {
                RawWord(it.groupValues[1].toLong(), it.groupValues[2].toLong(), it.groupValues[3])
            }.toList()
            // A header with no word tokens adds no line.
            if (rawWords.isEmpty()) continue
            val words = rawWords.map { LyricWord(it.start, it.dur, it.text) }
                .sortedWith(ParseYrcWordStartComparator())
            // Line time is the header start, and text joins the sorted words through
            // `ParseYrcWordTextSelector`. "[1000,2000](1000,500,0)Hel(1500,500,0)lo" gives one
            // line at 1000 ms with two words.
            lines += LyricLine(
                timeMs = head.groupValues[1].toLong(),
                text = words.joinToString("", transform = ParseYrcWordTextSelector).trim(),
                words = words
            )
        }
        return lines.sortedWith(ParseYrcLineTimeComparator())
    }

    /**
     * Blank lines are dropped, and when two lines share a time, `associate` keeps the later one.
     */
    fun parseLrcToMap(text: String): Map<Long, String> =
        parseLrcStandard(text).filter { it.text.isNotBlank() }.associate { it.timeMs to it.text }

    /** 按时间合并翻译（允许 ±600ms 偏差，取最近的一行） */
    fun mergeLyricTranslation(lines: List<LyricLine>, translations: Map<Long, String>): List<LyricLine> {
        if (translations.isEmpty()) return lines
        // The `TreeMap` gives the nearest translation times below and above each line.
        val tree = TreeMap(translations)
        return lines.map { line ->
            if (line.ttext.isNotBlank() || line.text.isBlank()) return@map line
            val candidates = listOfNotNull(tree.floorEntry(line.timeMs), tree.ceilingEntry(line.timeMs))
            val best = candidates.minByOrNull { kotlin.math.abs(it.key - line.timeMs) }
            // The nearest time wins, the lower one on a tie: a line at 10000 with translations at
            // 9500 and 10700 takes 9500. Matches more than 600 ms away, or equal to the original
            // text, are ignored.
            if (best != null && kotlin.math.abs(best.key - line.timeMs) <= 600 && best.value != line.text) {
                line.copy(ttext = best.value)
            } else line
        }
    }

    /** 没有逐字时间的行：把字均匀铺满到下一行开始 */
    fun synthesizeWordTimings(lines: List<LyricLine>): List<LyricLine> = lines.mapIndexed { i, line ->
        if (line.words.isNotEmpty() || line.text.isBlank()) return@mapIndexed line
        // Gap to the next line, or 4000 ms for the last line, clamped to 200..10000 ms; a next
        // line that starts earlier clamps to 200.
        val gap = ((lines.getOrNull(i + 1)?.timeMs ?: (line.timeMs + 4000)) - line.timeMs).coerceIn(200L, 10_000L)
        val units = splitWordUnits(line.text)
        // Integer division spreads the gap evenly: a line at 5000 with the next at 8000 and three
        // units gives 1000 ms each, starting at 5000, 6000 and 7000. units is never empty because
        // blank text was skipped.
        val each = gap / units.size
        line.copy(words = units.mapIndexed { k, u -> LyricWord(line.timeMs + k * each, each, u) })
    }

    private fun splitWordUnits(text: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        for (c in text.trim()) {
            when {
                c.isWhitespace() -> {
                    // Whitespace ends the current run and stays attached to it, or is appended to
                    // the previous unit when no run is open.
                    if (sb.isNotEmpty()) { sb.append(c); out += sb.toString(); sb.clear() }
                    else if (out.isNotEmpty()) out[out.lastIndex] = out.last() + c
                }
                // Characters in these code-point ranges are one unit each and end any open run, so
                // "Hi 你好" splits into "Hi ", "你" and "好".
                c.code in 0x2E80..0x9FFF || c.code in 0xAC00..0xD7AF || c.code in 0xFF00..0xFFEF -> {
                    if (sb.isNotEmpty()) { out += sb.toString(); sb.clear() }
                    out += c.toString()
                }
                else -> sb.append(c)
            }
        }
        // Adds the final run.
        if (sb.isNotEmpty()) out += sb.toString()
        return out
    }
}
