/*
 * Holds the whole player's state and drives one ExoPlayer: playback and queue, history, favorites,
 * playlists, search, charts, lyrics, downloads, LX plugins, audio effects and activation.
 * Properties declared through Persisted are Compose state that also write to LocalStorage or
 * LibraryJson on every assignment, while plain mutableStateOf properties live only for the view
 * model's lifetime. Playback runs playSong, then URL resolution (a direct URL, then LX plugins
 * down a quality ladder, then the server API with quality fallback), then a MediaItem handed to
 * the player, whose listener feeds isPlaying, position, lyric index and auto-advance. Async flows
 * for playback, lyrics, search and external playlists each bump a counter token first and drop any
 * result whose token is no longer current. Kotlin runs init blocks and property initializers in
 * declaration order, so the first init must stay above every property that reads storage.
 */
package com.renvotia.app.viewmodel

import android.app.Application
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.renvotia.app.data.AudioTagWriter
import com.renvotia.app.data.model.Song
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.renvotia.app.audio.NativeAudioEffects
import com.renvotia.app.audio.SoftwareAudioProcessor
import com.renvotia.app.data.CrashLogEntry
import com.renvotia.app.data.CrashLogStore
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.api.MusicApiService
import com.renvotia.app.data.api.MusicUrlResult
import com.renvotia.app.data.api.RecommendPlaylist
import com.renvotia.app.data.lx.LxMusicUrlResult
import com.renvotia.app.data.lx.LxPluginEntry
import com.renvotia.app.data.lx.LxPluginManager
import com.renvotia.app.data.lx.LxRuntimeOptions
import com.renvotia.app.data.model.LyricLine
import com.renvotia.app.data.model.Playlist
import com.renvotia.app.security.MusicPlaybackGate
import com.renvotia.app.viewmodel.activateWithCode as activateWithCodeExt
import com.renvotia.app.viewmodel.checkGroupMembership as checkGroupMembershipExt
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Being an AndroidViewModel it outlives configuration changes and owns the player, media session,
 * effects and device callback until onCleared releases them.
 */
class MusicViewModel(application: Application) : AndroidViewModel(application) {


    /**
     * Entries must stay ordered from lowest to highest quality, because
     * resolvePluginQualityAttempts and fallbackServerQualities build their descending ladders by
     * comparing ordinals with <=. needsUpgrade marks the entries that selectQuality, the init
     * restore and the ladders drop unless upgradeAllowed() or upgradeActivated holds.
     */
    enum class Quality(val label: String, val serverKey: String, val lxKey: String, val needsUpgrade: Boolean) {
        STANDARD("标准", "standard", "128k", false),
        HIGHER("较高", "higher", "192k", false),
        EXHIGH("极高", "exhigh", "320k", false),
        LOSSLESS("无损", "lossless", "flac", true),
        HIRES("Hi-Res", "hires", "flac24bit", true)
    }

    /**
     * Persisted by enum name in playerStyle; a stored name that matches no entry falls back to
     * COVER.
     */
    enum class PlayerStyle(val label: String) { COVER("封面"), IMMERSIVE("沉浸歌词"), MINIMAL("极简") }

    /**
     * downloadSong moves this to Downloading with progress 0 before launching runDownload, which
     * ends it in Success or Error.
     */
    sealed class DownloadState {
        object Idle : DownloadState()
        data class Downloading(val platformId: String, val progress: Float) : DownloadState()
        data class Success(val title: String) : DownloadState()
        data class Error(val message: String) : DownloadState()
    }

    /**
     * A Banner with a blank imageUrl is what loadBannerCovers looks for when it launches a cover
     * lookup for that index.
     */
    data class BannerSpec(val platform: String, val playlistId: String, val title: String)
    data class Banner(val spec: BannerSpec, val imageUrl: String = "")

    /**
     * Must stay above the property declarations: they read LocalStorage, LibraryJson and
     * CrashLogStore.load while the object is constructed, and this block runs before them only
     * because it comes first in the class.
     */
    init {
        LocalStorage.init(application)
        CrashLogStore.install(application)
        MusicApiService.init(application)
    }

    /** Compose 状态，赋值时同时保存 */
    private class Persisted<T>(initial: T, private val save: (T) -> Unit) : ReadWriteProperty<Any?, T> {
        /**
         * Backing Compose state makes reads observable by the UI; setValue stores the new value
         * first and then calls save synchronously on the calling thread, so every assignment,
         * including those from IO coroutines, writes to storage immediately.
         */
        private val state = mutableStateOf(initial)
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) { state.value = value; save(value) }
    }

    // ===== 播放 =====
    val softwareAudioProcessor = SoftwareAudioProcessor()
    /**
     * Started and released together with the effects: attachAudioSession starts it on each new
     * session id and onCleared releases it.
     */
    val fftVisualizerManager = FftVisualizerManager()
    internal val nativeAudioEffects = NativeAudioEffects()
    /**
     * The renderers factory receives this view model, so the audio renderers can reach its
     * processors. Passing true with the audio attributes lets ExoPlayer manage audio focus, and
     * handling audio becoming noisy makes it pause when the output route drops, such as an
     * unplugged headset.
     */
    val player: ExoPlayer = ExoPlayer.Builder(application, SoftwareAudioRenderersFactory(application, this))
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true
        )
        .setHandleAudioBecomingNoisy(true)
        .build()
    /**
     * Creating the session can throw; the failure is logged and the field stays null, so playback
     * still works without a session and onCleared only releases a non-null one.
     */
    private val mediaSession: MediaSession? = try {
        MediaSession.Builder(application, SessionForwardingPlayer(this, player)).build()
    } catch (e: Throwable) {
        Log.w("MusicVM", "MediaSession 创建失败: ${e.message}"); null
    }

    var currentSong by mutableStateOf<Song?>(null)
    var isPlaying by mutableStateOf(false)
    var progress by mutableStateOf(0f)
    var positionMs by mutableStateOf(0L)
    var durationMs by mutableStateOf(0L)
    var queue by mutableStateOf<List<Song>>(emptyList())
    /**
     * Most recent first, without duplicates by songKey, and capped at MAX_HISTORY entries by
     * playSong.
     */
    var playHistory by Persisted(LibraryJson.songs(K_HISTORY)) { LibraryJson.saveSongs(K_HISTORY, it) }
    /**
     * Starts at EXHIGH here and is overwritten by the second init from the stored name once
     * upgradeActivated is known; that reassignment also saves.
     */
    var selectedQuality by Persisted(Quality.EXHIGH) { LocalStorage.saveQuality(it.name) }
    /**
     * Holds a quality the user chose while upgrades were not allowed, alongside showUpgradeDialog,
     * so it can be applied after activation.
     */
    var pendingUpgradeQuality by mutableStateOf<Quality?>(null)
    /**
     * Incremented by every playSong; the URL coroutine and extractAdaptiveColors compare against
     * it to discard work for a song that is no longer current.
     */
    private var playRequestToken = 0L
    private var progressJob: Job? = null

    // ===== 曲库 =====
    var favorites by Persisted(LibraryJson.songs(K_FAVORITES)) { LibraryJson.saveSongs(K_FAVORITES, it) }
    /**
     * Loaded from a JSON array under K_PLAYLISTS; every assignment rewrites the whole list.
     */
    var userPlaylists by Persisted(LibraryJson.loadList(K_PLAYLISTS) { a, i -> LibraryJson.playlistFromJson(a.getJSONObject(i)) }) {
        LibraryJson.saveList(K_PLAYLISTS, it, LibraryJson::playlistToJson)
    }
    var externalViewPlaylist by mutableStateOf<Playlist?>(null)
    var externalViewPlatform by mutableStateOf("")
    var externalViewPlaylistId by mutableStateOf("")
    /**
     * Volatile because loadExternalPlaylistForView increments it on the caller's thread and reads
     * it back from an IO coroutine.
     */
    @Volatile var externalViewRequestToken = 0L
        private set
    var isExternalViewLoading by mutableStateOf(false)
    var importPlaylistLoading by mutableStateOf(false)
    var importPlaylistError by mutableStateOf<String?>(null)
    /**
     * Last id handed out by nextLocalId, kept only in memory; nextLocalId also looks at existing
     * playlist ids so the values it returns stay above them after a restart.
     */
    private var lastLocalId = 0L

    // ===== 搜索 =====
    var onlineResults by mutableStateOf<List<Song>>(emptyList())
    var searchQuery by mutableStateOf("")
    var isSearching by mutableStateOf(false)
    var searchError by mutableStateOf<String?>(null)
    /**
     * Newest query first, without duplicates and capped at MAX_SEARCH_HISTORY by
     * performOnlineSearch.
     */
    var searchHistory by Persisted(LibraryJson.loadList(K_SEARCH_HISTORY) { a, i -> a.getString(i) }) {
        LibraryJson.saveList(K_SEARCH_HISTORY, it) { s -> s }
    }
    /**
     * searchJob is cancelled before each new search; searchToken decides which search may clear
     * isSearching.
     */
    private var searchJob: Job? = null
    private var searchToken = 0L

    // ===== 发现 =====
    var hotChart by mutableStateOf<List<Song>>(emptyList())
    /**
     * Alias for hotChart, so writes through either name update the same Compose state.
     */
    var hotChartSongs: List<Song>
        get() = hotChart
        set(value) { hotChart = value }
    var risingChart by mutableStateOf<List<Song>>(emptyList())
    var newChart by mutableStateOf<List<Song>>(emptyList())
    var originalChart by mutableStateOf<List<Song>>(emptyList())
    var isChartsLoading by mutableStateOf(false)
    var recommendPlaylists by mutableStateOf<List<RecommendPlaylist>>(emptyList())
    var officialPlaylists by mutableStateOf<List<RecommendPlaylist>>(emptyList())
    var banners by mutableStateOf<List<Banner>>(emptyList())

    // ===== 歌词 =====
    var lyrics by mutableStateOf<List<LyricLine>>(emptyList())
    /**
     * Index into lyrics of the line being sung, kept at 0 or above by updatePosition.
     */
    var currentLyricIndex by mutableStateOf(0)
    /**
     * Volatile because loadLyrics increments it on the caller's thread and LoadLyrics checks it
     * through isStale from an IO coroutine.
     */
    @Volatile var lyricsRequestToken = 0L
        private set
    var lyricCurrentColor by Persisted(LocalStorage.getInt("lyric_current_color", 0)) { LocalStorage.putInt("lyric_current_color", it) }
    var lyricNormalColor by Persisted(LocalStorage.getInt("lyric_normal_color", 0)) { LocalStorage.putInt("lyric_normal_color", it) }
    var floatingLyricsColor by Persisted(LocalStorage.getInt("floating_lyrics_color", 0xFFFFFFFF.toInt())) {
        LocalStorage.putInt("floating_lyrics_color", it)
    }

    // ===== 设置 =====
    var isDarkTheme by Persisted(LocalStorage.getBoolean("dark_theme", false)) { LocalStorage.putBoolean("dark_theme", it) }
    var playerStyle by Persisted(
        PlayerStyle.entries.find { it.name == LocalStorage.getString("player_style") } ?: PlayerStyle.COVER
    ) { LocalStorage.putString("player_style", it.name) }
    /**
     * The JvmName on the setter stops the generated JVM setter from clashing with the explicit
     * setSleepTimerEnabled(Boolean) function below, since both would have the same JVM signature.
     */
    @set:JvmName("putSleepTimerEnabled") var sleepTimerEnabled by Persisted(LocalStorage.getBoolean("sleep_timer_enabled")) { LocalStorage.putBoolean("sleep_timer_enabled", it) }
    /**
     * Same reason as above: the generated setter would clash with the explicit
     * setSleepTimerMinutes(Int).
     */
    @set:JvmName("putSleepTimerMinutes") var sleepTimerMinutes by Persisted(LocalStorage.getInt("sleep_timer_minutes", 0)) { LocalStorage.putInt("sleep_timer_minutes", it) }
    private var sleepJob: Job? = null
    /**
     * Defaults to 50; changeVisualizerSensitivity keeps it in 0..100.
     */
    var visualizerSensitivity by Persisted(LocalStorage.getInt("visualizer_sensitivity", 50)) { LocalStorage.putInt("visualizer_sensitivity", it) }
    var crashLogs by mutableStateOf(CrashLogStore.load())
    /**
     * Maps a screen key to a (first visible index, offset) pair; saveScrollState posts a copy to
     * scrollStatesLive after each change.
     */
    val scrollStates = mutableMapOf<String, Pair<Int, Int>>()
    val scrollStatesLive = MutableLiveData<Map<String, Pair<Int, Int>>>(emptyMap())

    // ===== 下载 =====
    var downloadState by mutableStateOf<DownloadState>(DownloadState.Idle)
    var downloadedSongs by Persisted(LibraryJson.loadList(K_DOWNLOADS) { a, i -> LibraryJson.downloadedFromJson(a.getJSONObject(i)) }) {
        LibraryJson.saveList(K_DOWNLOADS, it, LibraryJson::downloadedToJson)
    }
    /**
     * Falls back to the app's internal files directory when the public Music directory is null;
     * runDownload falls back again if the platform subfolder cannot be created.
     */
    val downloadDir: File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) ?: application.filesDir, "Renvotia"
    )

    // ===== LX 插件 =====
    val lxPluginManager = LxPluginManager(
        LxBridgeFactory,
        LxLogSink(this),
        File(application.filesDir, "lx_plugins")
    )
    /**
     * Snapshot of lxPluginManager.plugins(), refreshed by refreshLxPlugins after each install,
     * removal or toggle; other code reads only this snapshot.
     */
    var lxPlugins by mutableStateOf<List<LxPluginEntry>>(emptyList())
    var lxSelectedPluginId by Persisted(LocalStorage.getString("lx_selected_plugin")) { LocalStorage.putString("lx_selected_plugin", it) }
    var lxSelectedSource by Persisted(LocalStorage.getString("lx_selected_source")) { LocalStorage.putString("lx_selected_source", it) }
    /**
     * Default per-call plugin timeout of 15,000 ms; also passed to LxRuntimeOptions when plugins
     * are restored or imported.
     */
    var lxTimeoutMs by Persisted(LocalStorage.getLong("lx_timeout_ms", 15_000L)) { LocalStorage.putLong("lx_timeout_ms", it) }
    var lxAllowHttp by Persisted(LocalStorage.getBoolean("lx_allow_http")) { LocalStorage.putBoolean("lx_allow_http", it) }
    var lxDebugLogs by mutableStateOf<List<String>>(emptyList())
    /**
     * "server" when no plugin id was stored, otherwise "lx_plugin"; updateLxSelection recomputes
     * it once the plugin list is known.
     */
    var apiMode by mutableStateOf(if (lxSelectedPluginId.isBlank()) "server" else "lx_plugin")
    /**
     * Raised by playSong only when a URL lookup fails while no plugins are loaded and no server
     * base URL is set.
     */
    var showNoPluginDialog by mutableStateOf(false)

    // ===== 激活 / 赞助 =====
    var upgradeActivationMsg by mutableStateOf<String?>(null)
    var isUpgradeActivationLoading by mutableStateOf(false)
    /**
     * Not a Persisted property: it is read from LocalStorage once and, in the second init, also
     * pushed into MusicPlaybackGate.
     */
    var upgradeActivated by mutableStateOf(LocalStorage.loadUpgradeActivated())
    var showUpgradeDialog by mutableStateOf(false)
    var sponsorVerified by Persisted(LocalStorage.loadSponsorVerified()) { LocalStorage.saveSponsorVerified(it) }

    // ===== 音效 / 耳机 / 自适应颜色 =====
    var effectSettings by Persisted(LibraryJson.effectsFromJson(LocalStorage.getString(K_EFFECTS))) {
        // Stored as a JSON string under K_EFFECTS and parsed back by effectsFromJson when the view
        // model is built.
        LocalStorage.putString(K_EFFECTS, LibraryJson.effectsToJson(it))
    }
    /**
     * Kept current by refreshHeadphoneState, which runs at init and on every device add or remove
     * callback.
     */
    var isHeadphoneConnected by mutableStateOf(false)
    var headphoneType by mutableStateOf("")
    /**
     * Starting colors until extractAdaptiveColors replaces them from the current song's cover.
     */
    var adaptivePrimaryArgb by mutableStateOf(0xFF22C55E.toInt())
    var adaptiveBgArgb by mutableStateOf(0xFF121212.toInt())
    var adaptiveSurfaceArgb by mutableStateOf(0xFF1E1E1E.toInt())
    var adaptiveSurfaceVarArgb by mutableStateOf(0xFF2A2A2A.toInt())
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Any output device added or removed triggers a full rescan rather than inspecting the changed
     * devices; the callback runs on the main looper given at registration.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = refreshHeadphoneState()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = refreshHeadphoneState()
    }

    /**
     * Translates player events into this view model's Compose state; it is registered in init and
     * removed in onCleared.
     */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Counts as playing while playWhenReady is set, no error is pending and playback has
            // not ended, so a buffering player with playWhenReady still reads as playing.
            val playing = player.playWhenReady && player.playerError == null && player.playbackState != Player.STATE_ENDED
            if (playing != isPlaying) {
                isPlaying = playing
                // The 300 ms progress loop runs only while playing; pausing cancels it so no
                // polling happens in the background.
                if (playing) startProgressUpdates() else progressJob?.cancel()
            }
            // Runs after every event batch so seeks, pauses and track changes update the position
            // even when the loop is stopped.
            updatePosition()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Auto-advance: with a one-song queue neighbour(1) computes (0 + 1 + 1) % 1 = 0, so
            // the same song is requested again.
            if (playbackState == Player.STATE_ENDED) playNext()
        }

        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            // Only reports the error; the listener does not skip to another song.
            showToast("播放失败: ${error.errorCodeName}")
        }

        // A new audio session id re-runs attachAudioSession so effects and the visualizer follow
        // the player's current session.
        override fun onAudioSessionIdChanged(audioSessionId: Int) = attachAudioSession(audioSessionId)
    }

    /**
     * Order matters: the quality restore needs upgradeActivated, the listener must be registered
     * before effects are attached, and plugin selection is re-applied only after restore so
     * apiMode sees the loaded plugin list.
     */
    init {
        // A stored quality that needs upgrade while not activated falls back to EXHIGH; for
        // example a stored "HIRES" with upgradeActivated false becomes EXHIGH and that is saved
        // back.
        selectedQuality = Quality.entries.find { it.name == LocalStorage.loadQuality() }
            ?.takeIf { !it.needsUpgrade || upgradeActivated } ?: Quality.EXHIGH
        MusicPlaybackGate.setActivated(upgradeActivated)
        player.addListener(playerListener)
        attachAudioSession(player.audioSessionId)
        applyEffectSettings(effectSettings)
        try {
            audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            Log.w("MusicVM", "耳机检测不可用: ${e.message}")
        }
        refreshHeadphoneState()
        // Re-arms the sleep timer after a restart with the full stored minute count.
        if (sleepTimerEnabled && sleepTimerMinutes > 0) setSleepTimer(sleepTimerMinutes)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                lxPluginManager.restore(LxRuntimeOptions(lxTimeoutMs, lxAllowHttp))
            } catch (e: Exception) {
                Log.w("MusicVM", "插件恢复失败: ${e.message}")
            }
            // Switches to Main before touching Compose state, then re-applies the stored selection
            // so apiMode reflects the plugins that actually loaded.
            withContext(Dispatchers.Main) { refreshLxPlugins(); updateLxSelection(lxSelectedPluginId, lxSelectedSource) }
        }
        loadChartsConcurrently()
        loadRecommendPlaylists()
    }

    /**
     * The session wraps the player, so it is released before the player; the listener is removed
     * before player.release so no callback reaches this view model during shutdown.
     */
    override fun onCleared() {
        try { audioManager.unregisterAudioDeviceCallback(deviceCallback) } catch (_: Exception) {}
        sleepJob?.cancel()
        nativeAudioEffects.release()
        fftVisualizerManager.release()
        mediaSession?.release()
        player.removeListener(playerListener)
        player.release()
        super.onCleared()
    }

    /**
     * Toasts must be shown on the main looper; calls from IO coroutines such as runDownload or
     * loadExternalPlaylistForView are posted there instead of shown directly.
     */
    fun showToast(msg: String) {
        val app = getApplication<Application>()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    // ===== 播放控制 =====

    private fun songKey(s: Song): String =
        if (s.platformId.isNotBlank()) "${s.platform}:${s.platformId}" else "${s.title}|${s.artist}|${s.id}"

    /**
     * Songs with a platformId compare by "platform:platformId"; others by title, artist and id, so
     * two manually added songs with equal title and artist but different ids are distinct.
     */
    private fun sameSong(a: Song, b: Song) = songKey(a) == songKey(b)

    /**
     * Updates currentSong, queue, history, lyrics and cover colors right away, then resolves the
     * URL off the main thread and starts playback only if no newer playSong started in the
     * meantime.
     */
    fun playSong(song: Song) {
        val token = ++playRequestToken
        currentSong = song
        // A song not already in the queue is appended at the end; one already present keeps its
        // position.
        if (queue.none { sameSong(it, song) }) queue = queue + song
        // Moves the song to the front of history, removing its older copy, and keeps at most
        // MAX_HISTORY entries.
        playHistory = (listOf(song) + playHistory.filterNot { sameSong(it, song) }).take(MAX_HISTORY)
        loadLyrics(song)
        extractAdaptiveColors(song.coverUrl)
        viewModelScope.launch {
            // Any exception from the URL request becomes an error result, so the failure branch
            // below handles both thrown and returned failures; the second value of the pair is not
            // used here.
            val (result, _) = try {
                withContext(Dispatchers.IO, PlaySongUrlRequest(this@MusicViewModel, song))
            } catch (e: Exception) {
                MusicUrlResult(error = e.message) to ""
            }
            // A newer playSong bumped the token, so this result belongs to a song the user left
            // and must not replace its playback.
            if (token != playRequestToken) return@launch
            val url = result.url
            if (url.isNullOrBlank()) {
                player.stop()
                player.clearMediaItems() // 不留上一首：再按播放时重新请求当前显示的歌曲
                player.pause()
                isPlaying = false
                showToast("无法播放「${song.title}」: ${result.error ?: "获取播放链接失败"}")
                // Offers setup only when there is nowhere at all to fetch from: no plugins loaded
                // and a blank server base URL.
                if (lxPlugins.isEmpty() && LocalStorage.serverBaseUrl().isBlank()) showNoPluginDialog = true
                return@launch
            }
            // Metadata goes into the MediaItem, which the media session can expose; the artwork
            // URI is set only for a non-blank cover URL.
            val meta = MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist).setAlbumTitle(song.album)
                .apply { if (song.coverUrl.isNotBlank()) setArtworkUri(Uri.parse(song.coverUrl)) }.build()
            player.setMediaItem(MediaItem.Builder().setUri(url).setMediaMetadata(meta).build())
            player.prepare()
            player.play()
            // Runs after play() so the lookup for the upcoming song does not delay the current
            // one.
            prefetchNextSongUrl()
        }
    }

    /**
     * Three cases: pause while playing; with no media item (for example after a failed lookup
     * cleared it) request currentSong again; otherwise resume, preparing first if the player fell
     * back to idle.
     */
    fun togglePlayPause() {
        if (player.playWhenReady) player.pause()
        else if (player.currentMediaItem == null) currentSong?.let { playSong(it) }
        else {
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
        updatePosition()
    }

    /**
     * Wraps around the queue in both directions; for a queue of 3 with the current song at 0, step
     * -1 gives (0 - 1 + 3) % 3 = 2. When the current song is not in the queue, the first song is
     * returned regardless of step.
     */
    private fun neighbour(step: Int): Song? {
        val q = queue
        if (q.isEmpty()) return null
        val idx = currentSong?.let { cur -> q.indexOfFirst { sameSong(it, cur) } } ?: -1
        return if (idx < 0) q.first() else q[(idx + step + q.size) % q.size]
    }

    fun playNext() { neighbour(1)?.let { playSong(it) } }

    fun playPrevious() { neighbour(-1)?.let { playSong(it) } }

    /**
     * Removes any existing copy of the song and inserts it right after the current one. For [A, B,
     * C] with A current and song C: rest is [A, B], idx 0, result [A, C, B]. If the current song
     * is not found, idx is -1 and the song goes to the front.
     */
    fun playNextInQueue(song: Song) {
        val rest = queue.filterNot { sameSong(it, song) }
        val idx = currentSong?.let { cur -> rest.indexOfFirst { sameSong(it, cur) } } ?: -1
        queue = rest.toMutableList().apply { add(idx + 1, song) }
        showToast("已添加到下一首播放")
    }

    /**
     * Replaces the queue with the list deduplicated by songKey, keeping first occurrences, then
     * plays its first song; an empty list leaves everything unchanged.
     */
    fun playAllFromList(songs: List<Song>) {
        if (songs.isEmpty()) return
        queue = songs.distinctBy { songKey(it) }
        playSong(queue.first())
    }

    fun removeFromQueue(song: Song) { queue = queue.filterNot { sameSong(it, song) } }

    fun clearQueue() { queue = emptyList() }

    fun removeFromHistory(song: Song) { playHistory = playHistory.filterNot { sameSong(it, song) } }

    fun clearHistory() { playHistory = emptyList() }

    /**
     * Runs on viewModelScope's main dispatcher, so state writes need no thread switch; the
     * previous loop is cancelled first so two loops never run together.
     */
    private fun startProgressUpdates() {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            while (isActive) {
                updatePosition()
                delay(300)
            }
        }
    }

    /**
     * Falls back to the song's stored duration when the player's duration is not yet positive. The
     * lyric index is the last line whose time is at or before the position; for lines at 0, 5000
     * and 9000 ms and position 6000 ms it is 1, and before the first line the -1 result is raised
     * to 0.
     */
    private fun updatePosition() {
        positionMs = player.currentPosition.coerceAtLeast(0L)
        durationMs = player.duration.takeIf { it > 0 } ?: (currentSong?.duration ?: 0L)
        progress = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        val idx = lyrics.indexOfLast { it.timeMs <= positionMs }.coerceAtLeast(0)
        if (idx != currentLyricIndex) currentLyricIndex = idx
    }

    // ===== 播放链接与音质 =====

    suspend fun fetchPlayUrlFast(song: Song): Pair<MusicUrlResult, String> {
        // Resolution order: a song's own directUrl, then plugins when in plugin mode or when the
        // song came from a plugin, then the server. The second value of the pair is "direct", the
        // LX quality key that worked, or the server quality key.
        if (song.directUrl.isNotBlank()) return MusicUrlResult(url = song.directUrl) to "direct"
        if (apiMode == "lx_plugin" || song.lxPluginId.isNotBlank()) {
            val source = effectiveLxSource(song)
            for (q in resolvePluginQualityAttempts(song)) {
                val r = try { tryPluginMusicUrl(source, song, q) } catch (e: Exception) { null }
                // Plugin errors are swallowed per quality so the next, lower quality is tried;
                // only a non-blank URL ends the loop.
                if (r != null && r.url.isNotBlank()) return MusicUrlResult(url = r.url) to q
            }
        }
        // Reached in server mode or when every plugin attempt failed; the server ladder starts
        // from selectedQuality.
        return fetchMusicUrlWithFallback(song, fallbackServerQualities(selectedQuality))
    }

    /**
     * Returns the first quality that yields a non-blank URL, otherwise the last failed result with
     * its quality, or the generic error when the list is empty.
     */
    suspend fun fetchMusicUrlWithFallback(song: Song, qualities: List<String>): Pair<MusicUrlResult, String> {
        var last = MusicUrlResult(error = "获取播放链接失败") to ""
        // The recursive call cannot loop, because the match it passes always has a non-blank
        // platformId; with no exact title match the generic error is returned.
        if (song.platformId.isBlank()) {
            // 手动添加/文本导入的歌曲没有平台 ID：先按 "歌名 歌手" 搜索，取同名的结果播放
            val match = MusicApiService.searchByKeyword("${song.title} ${song.artist}".trim())
                .firstOrNull { it.title == song.title && it.platformId.isNotBlank() } ?: return last
            return fetchMusicUrlWithFallback(match, qualities)
        }
        // Reverse lookup: a song whose platform is one of the short LX source keys is sent to the
        // server under the matching display-name key; any other platform string is passed through
        // unchanged.
        val platform = LX_SOURCE_BY_PLATFORM.entries.firstOrNull { it.value == song.platform }?.key ?: song.platform
        for (q in qualities) {
            val r = MusicApiService.fetchMusicUrl(platform, song.platformId, q)
            if (!r.url.isNullOrBlank()) return r to q
            last = r to q
        }
        return last
    }

    /**
     * Picks a plugin that is enabled and has not disabled this source, preferring the song's own
     * plugin, then the selected one, then the first usable plugin that declares the source.
     * Returns null with no usable plugin or a blank source, which callers treat as a failed
     * attempt.
     */
    suspend fun tryPluginMusicUrl(source: String, song: Song, quality: String): LxMusicUrlResult? {
        val usable = lxPlugins.filter { it.enabled && source !in it.disabledSources }
        val pluginId = listOf(song.lxPluginId, lxSelectedPluginId).firstOrNull { id -> usable.any { it.id == id } }
            ?: usable.firstOrNull { source in it.sources }?.id
        if (pluginId == null || source.isBlank()) return null
        return withContext(
            Dispatchers.IO,
            PluginMusicUrlRequest(this, pluginId, source, song, lxTimeoutMs, quality)
        )
    }

    /**
     * Source choice, in order: the song's platform when it came from a plugin, the LX key mapped
     * from its display-name platform, its platform when already an LX key, the selected source
     * unless it is blank or ALL_SOURCES, then the selected plugin's first source. An empty result
     * makes tryPluginMusicUrl return null.
     */
    fun effectiveLxSource(song: Song): String =
        song.platform.takeIf { song.lxPluginId.isNotBlank() && it.isNotBlank() }
            ?: LX_SOURCE_BY_PLATFORM[song.platform]
            ?: song.platform.takeIf { it in LX_SOURCE_BY_PLATFORM.values }
            ?: lxSelectedSource.takeIf { it.isNotBlank() && it != ALL_SOURCES }
            ?: lxPlugins.firstOrNull { it.id == lxSelectedPluginId }?.sources?.firstOrNull().orEmpty()

    /**
     * Trims and lowercases, and maps server keys and aliases onto LX keys; unknown keys pass
     * through lowercased, so " FLAC " becomes "flac" and "wav" stays "wav".
     */
    fun normalizeLxQualityKey(key: String): String = when (val k = key.trim().lowercase()) {
        "standard" -> "128k"
        "higher" -> "192k"
        "exhigh" -> "320k"
        "lossless", "sq" -> "flac"
        "hr" -> "flac24bit"
        else -> k
    }

    /**
     * Unknown keys count as EXHIGH, so they are never filtered out as upgrade-only.
     */
    private fun qualityForLxKey(key: String): Quality = when (normalizeLxQualityKey(key)) {
        "128k" -> Quality.STANDARD
        "192k" -> Quality.HIGHER
        "320k" -> Quality.EXHIGH
        "flac", "wav" -> Quality.LOSSLESS
        "flac24bit", "flac32bit", "hires", "master", "atmos", "atmos_plus" -> Quality.HIRES
        else -> Quality.EXHIGH
    }

    /**
     * Requires both the local activation flag and the playback gate's approval for the
     * upgrade-quality action.
     */
    private fun upgradeAllowed(): Boolean =
        upgradeActivated && MusicPlaybackGate.evaluate(MusicPlaybackGate.Action.USE_UPGRADE_QUALITY).allowed

    /** 插件音质尝试顺序：请求的音质起，逐级降到 128k；未激活时去掉需要升级的音质 */
    fun resolvePluginQualityAttempts(song: Song, requested: String? = null): List<String> {
        val req = normalizeLxQualityKey(requested ?: selectedQuality.lxKey)
        // For "flac24bit" with upgrades allowed the list is [flac24bit, flac, 320k, 192k, 128k];
        // without them it is [320k, 192k, 128k]. A request outside the ladder keeps its own key
        // first: "wav" maps to LOSSLESS and gives [wav, flac, 320k, 192k, 128k] when allowed.
        val ladder = Quality.entries.reversed().filter { it.ordinal <= qualityForLxKey(req).ordinal }.map { it.lxKey }
        return (listOf(req) + ladder).distinct().filter { upgradeAllowed() || !qualityForLxKey(it).needsUpgrade }
            .ifEmpty { listOf(Quality.EXHIGH.lxKey) }
    }

    /** 服务端音质尝试顺序：q 起逐级降到 standard */
    fun fallbackServerQualities(q: Quality): List<String> =
        Quality.entries.reversed().filter { it.ordinal <= q.ordinal && (upgradeAllowed() || !it.needsUpgrade) }
            .map { it.serverKey }.ifEmpty { listOf(Quality.EXHIGH.serverKey) }

    /**
     * Maps an LX key to a Quality first, so unactivated "flac" becomes LOSSLESS and yields
     * [exhigh, higher, standard] once the upgrade entries are filtered out.
     */
    fun fallbackServerQualitiesForLxKey(key: String): List<String> = fallbackServerQualities(qualityForLxKey(key))

    /**
     * A blocked choice leaves selectedQuality unchanged; it is parked in pendingUpgradeQuality and
     * the upgrade dialog is shown instead.
     */
    fun selectQuality(q: Quality) {
        if (q.needsUpgrade && !upgradeAllowed()) {
            pendingUpgradeQuality = q
            showUpgradeDialog = true
            return
        }
        selectedQuality = q
    }

    /**
     * Skips prefetching when the queue has no other song (the next song would be the current one)
     * or when the next song already carries a direct URL; the task type follows apiMode.
     */
    private fun prefetchNextSongUrl() {
        val cur = currentSong ?: return
        val next = neighbour(1)?.takeIf { !sameSong(it, cur) && it.directUrl.isBlank() } ?: return
        if (apiMode == "lx_plugin") {
            viewModelScope.launch(Dispatchers.IO, block = PrefetchNextPluginUrlTask(this, next))
        } else {
            viewModelScope.launch(Dispatchers.IO, block = PrefetchNextServerUrlTask(next, this))
        }
    }

    // ===== 定时关闭 =====

    fun setSleepTimerEnabled(enabled: Boolean) {
        // Disabling cancels a running countdown; enabling alone does not start one, that takes
        // setSleepTimer.
        sleepTimerEnabled = enabled
        if (!enabled) sleepJob?.cancel()
    }

    /**
     * Only stores the value; a running countdown keeps its original length until setSleepTimer is
     * called.
     */
    fun setSleepTimerMinutes(minutes: Int) { sleepTimerMinutes = minutes }

    /**
     * Always cancels the previous countdown first, so at most one runs; zero or negative minutes
     * turn the timer off instead of starting it.
     */
    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        if (minutes <= 0) {
            setSleepTimerEnabled(false)
            return
        }
        sleepTimerEnabled = true
        sleepTimerMinutes = minutes
        sleepJob = viewModelScope.launch(block = SleepTimerCountdownTask(minutes, this))
    }

    /**
     * Stores the value clamped to 0..100, so -5 becomes 0 and 150 becomes 100.
     */
    fun changeVisualizerSensitivity(v: Int) { visualizerSensitivity = v.coerceIn(0, 100) }

    // ===== 自适应颜色 =====

    private fun extractAdaptiveColors(coverUrl: String) {
        // Does nothing for songs without a cover, leaving the previous adaptive colors in place.
        if (coverUrl.isBlank()) return
        val token = playRequestToken // 只应用当前歌曲的封面颜色
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val req = okhttp3.Request.Builder().url(coverUrl).header("User-Agent", "Mozilla/5.0").build()
                // Uses the shared API client and reads the whole body; a missing body or an
                // undecodable image ends quietly without changing colors.
                val bytes = MusicApiService.sharedClient().newCall(req).execute().use { it.body?.bytes() } ?: return@launch
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                // Downscaling to 16 by 16 gives 256 pixels, which is why each channel sum is
                // divided by 256 below to get the average color.
                val small = android.graphics.Bitmap.createScaledBitmap(bmp, 16, 16, true)
                var r = 0L; var g = 0L; var b = 0L
                for (x in 0 until 16) for (y in 0 until 16) {
                    val c = small.getPixel(x, y)
                    r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
                }
                val hsv = FloatArray(3)
                android.graphics.Color.RGBToHSV((r / 256).toInt(), (g / 256).toInt(), (b / 256).toInt(), hsv)
                val (h, s) = hsv[0] to hsv[1]
                withContext(Dispatchers.Main) {
                    // The token is checked again on Main because a newer song may have started
                    // during the download. The primary color gets saturation of at least 0.45 and
                    // brightness of at least 0.75; background and surfaces keep the hue with 0.6,
                    // 0.5 and 0.4 times the saturation at fixed brightness 0.12, 0.18 and 0.26. A
                    // cover with saturation 0.2 gives primary saturation 0.45 and background
                    // saturation 0.12.
                    if (token == playRequestToken) ExtractAdaptiveColorsUpdate(
                        this@MusicViewModel,
                        floatArrayOf(h, s.coerceAtLeast(0.45f), hsv[2].coerceAtLeast(0.75f)),
                        floatArrayOf(h, s * 0.6f, 0.12f),
                        floatArrayOf(h, s * 0.5f, 0.18f),
                        floatArrayOf(h, s * 0.4f, 0.26f)
                    ).invoke(this)
                }
            } catch (e: Exception) {
                Log.w("MusicVM", "提取封面颜色失败: ${e.message}")
            }
        }
    }

    // ===== 耳机与音效 =====

    private fun refreshHeadphoneState() {
        // If the device query throws, the list is treated as empty and headphones read as
        // disconnected.
        val outputs = try { audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS) } catch (_: Exception) { emptyArray<AudioDeviceInfo>() }
        val bluetooth = outputs.any { it.type in BLUETOOTH_TYPES }
        val wired = outputs.any { it.type in WIRED_TYPES }
        isHeadphoneConnected = bluetooth || wired
        // Bluetooth takes precedence when a wired and a Bluetooth output are both present.
        headphoneType = when {
            bluetooth -> "bluetooth"
            wired -> "wired"
            else -> ""
        }
    }

    /**
     * Unset session ids are ignored; for a real one effects and the visualizer are bound to it and
     * the current settings are reapplied to the new session.
     */
    private fun attachAudioSession(sessionId: Int) {
        if (sessionId == C.AUDIO_SESSION_ID_UNSET) return
        nativeAudioEffects.init(sessionId)
        fftVisualizerManager.start(sessionId)
        applyEffectSettings(effectSettings)
    }

    /**
     * Saves the settings through Persisted, then pushes them to both processors.
     */
    fun updateEffectSettings(s: AudioEffectSettings) {
        effectSettings = s
        applyEffectSettings(s)
    }

    /**
     * When effects are disabled, a default AudioEffectSettings (keeping only headphoneMode) is fed
     * to both processors, so disabled means neutral values rather than the last stored ones.
     */
    private fun applyEffectSettings(settings: AudioEffectSettings) {
        val s = if (settings.enabled) settings else AudioEffectSettings(enabled = false, headphoneMode = settings.headphoneMode)
        softwareAudioProcessor.apply {
            // Always ten bands: missing gains become 0 and each gain is clamped to -12..12.
            eqBands = FloatArray(10) { s.eqGains.getOrElse(it) { 0f }.coerceIn(-12f, 12f) }
            bassBoost = s.bassBoost.roundToInt().coerceIn(0, 100)
            virtualizer = s.virtualizer.roundToInt().coerceIn(0, 100)
            isHeadphoneMode = s.headphoneMode
            reverbRoomSize = 50
            reverbDamping = 50
            reverbWet = s.reverb.roundToInt().coerceIn(0, 100)
            // Compressor amount drives three values; at 50 the threshold is -15, the ratio 1 + 50
            // / 25 = 3 and the makeup 3.
            compThreshold = -s.compressor * 0.3f
            compRatio = 1f + s.compressor / 25f
            compMakeup = s.compressor * 0.06f
            loudnessGain = s.loudness.roundToInt().coerceIn(0, 100)
        }
        // Native equalizer bands need not match the software ones, so each native band takes the
        // gain of the software band nearest in log frequency; the center is raised to at least 1
        // so the ratio inside ln stays finite. With no software frequencies, index 0 is used.
        val freqs = softwareAudioProcessor.getFrequencies()
        nativeAudioEffects.apply {
            for (band in 0 until getBandCount()) {
                val hz = getBandCenterFreq(band).coerceAtLeast(1).toDouble()
                val nearest = freqs.indices.minByOrNull { abs(ln(freqs[it] / hz)) } ?: 0
                setBandLevel(band, s.eqGains.getOrElse(nearest) { 0f }.roundToInt())
            }
            setBassBoost(s.bassBoost.roundToInt())
            setVirtualizer(s.virtualizer.roundToInt())
            setReverb(50, 50, s.reverb.roundToInt())
            setLoudnessGain(s.loudness.roundToInt())
            // The enable flag comes from the caller's settings while the values come from s, so
            // disabled effects get neutral values and are also switched off.
            setEnabled(settings.enabled)
        }
    }

    // ===== 歌词 =====

    fun loadLyrics(song: Song) {
        // Clears the old lines at once so they never show against the new song; the token lets
        // LoadLyrics drop its result through isStale if another song's lyrics were requested
        // meanwhile.
        val token = ++lyricsRequestToken
        lyrics = emptyList()
        currentLyricIndex = 0
        viewModelScope.launch(
            Dispatchers.IO,
            block = LoadLyrics(song, song.platform, song.platformId, token, this)
        )
    }

    /**
     * True once a newer loadLyrics has started, so a result carrying this token must not be
     * applied.
     */
    fun isStale(token: Long): Boolean = token != lyricsRequestToken

    /**
     * Tries the song's embedded LRC text, then the direct lyric request, then the server request;
     * exceptions count as empty results, and null is returned only when all of them yield nothing.
     */
    suspend fun fetchLyricTextForDownload(song: Song): String? {
        if (song.lrcText.isNotBlank()) return song.lrcText
        val lines = try {
            withContext(Dispatchers.IO, FetchLyricTextDirectRequest(song))
        } catch (e: Exception) { emptyList() }.ifEmpty {
            try {
                withContext(Dispatchers.IO, FetchLyricTextServerRequest(song))
            } catch (e: Exception) { emptyList() }
        }
        return if (lines.isEmpty()) null else buildLrcText(lines)
    }

    /**
     * Formats each line as [mm:ss.cc]; 83,456 ms gives 83456 / 60000 = 1, 83 % 60 = 23 and 456 /
     * 10 = 45, so "[01:23.45]".
     */
    private fun buildLrcText(lines: List<LyricLine>): String =
        lines.sortedWith(BuildLrcTextComparator).joinToString("\n") {
            "[%02d:%02d.%02d]%s".format(it.timeMs / 60000, it.timeMs / 1000 % 60, it.timeMs % 1000 / 10, it.text)
        }

    fun changeLyricCurrentColor(argb: Int) { lyricCurrentColor = argb }

    fun changeLyricNormalColor(argb: Int) { lyricNormalColor = argb }

    fun changeFloatingLyricsColor(argb: Int) { floatingLyricsColor = argb }

    fun toggleDarkMode() { isDarkTheme = !isDarkTheme }

    fun changePlayerStyle(style: PlayerStyle) { playerStyle = style }

    // ===== 发现 =====

    fun loadChartsConcurrently() {
        // The loading flag is set on the caller's thread and cleared after the concurrent body
        // finishes or fails, so a failed load still ends the spinner.
        isChartsLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                coroutineScope(LoadChartsConcurrentlyBody(this@MusicViewModel))
            } catch (e: Exception) {
                Log.w("MusicVM", "榜单加载失败: ${e.message}")
            }
            isChartsLoading = false
        }
    }

    /**
     * Reuses an already loaded hot chart and fetches only when it is empty, with a fetch failure
     * giving an empty list; the joined key of the exact list is handed to the cover task along
     * with it.
     */
    fun loadHotChart() {
        viewModelScope.launch(Dispatchers.IO) {
            val fetched = hotChart.ifEmpty {
                try { MusicApiService.fetchAllHotChart() } catch (e: Exception) { emptyList() }
            }
            hotChartSongs = fetched
            val snapshotKey = fetched.joinToString(separator = "|", transform = HotChartSongKey)
            coroutineScope(LoadHotChartCoversTask(fetched, this@MusicViewModel, snapshotKey))
        }
    }

    /**
     * Launches one cover lookup per banner still lacking an image, passing its index so each
     * result can be tied back to its position.
     */
    fun loadBannerCovers() {
        banners.forEachIndexed { index, banner ->
            if (banner.imageUrl.isBlank()) {
                viewModelScope.launch(Dispatchers.IO, block = LoadBannerCoverTask(banner.spec, this, index))
            }
        }
    }

    /**
     * The first five recommended playlists become banners; their cover lookup is started on Main
     * before the slower enrichment, and recommendPlaylists is replaced only when enrichment
     * returns a different list.
     */
    fun loadRecommendPlaylists() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val list = MusicApiService.fetchRecommendPlaylists()
                recommendPlaylists = list
                banners = list.take(5).map { Banner(BannerSpec(it.platform, it.playlistId, it.name), it.coverUrl) }
                withContext(Dispatchers.Main) { loadBannerCovers() }
                val enriched = MusicApiService.enrichRecommendPlaylistCovers(list, 12, 4)
                if (enriched != list) recommendPlaylists = enriched
            } catch (e: Exception) {
                Log.w("MusicVM", "推荐歌单加载失败: ${e.message}")
            }
        }
    }

    /**
     * Any failure only logs; the previous officialPlaylists value stays.
     */
    fun loadOfficialPlaylists() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                officialPlaylists = MusicApiService.fetchOfficialFeaturedPlaylists(60, 20)
            } catch (e: Exception) {
                Log.w("MusicVM", "官方歌单加载失败: ${e.message}")
            }
        }
    }

    // ===== 外部歌单 =====

    fun loadExternalPlaylistForView(platform: String, playlistId: String) {
        // The token is bumped and the old playlist cleared first, so the UI shows loading and a
        // slower earlier request cannot overwrite this one.
        val token = ++externalViewRequestToken
        externalViewPlatform = platform
        externalViewPlaylistId = playlistId
        externalViewPlaylist = null
        isExternalViewLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            val data = try { MusicApiService.fetchPlaylistImport(platform, playlistId) } catch (e: Exception) { null }
            // A stale result returns before touching isExternalViewLoading, so the newer request
            // keeps control of the loading flag.
            if (token != externalViewRequestToken) return@launch
            isExternalViewLoading = false
            if (data == null) {
                showToast("歌单加载失败")
                return@launch
            }
            // A non-numeric playlist id becomes 0; trackCount is the number of songs actually
            // fetched.
            externalViewPlaylist = Playlist(playlistId.toLongOrNull() ?: 0L, data.name, data.songs, data.coverUrl, data.songs.size)
            coroutineScope(LoadExternalPlaylistCoversTask(data.songs, token, this@MusicViewModel))
        }
    }

    /**
     * Saves a copy under a fresh local id, so saving the same external playlist twice creates two
     * entries; returns null when nothing is loaded.
     */
    fun saveExternalPlaylistToMine(): Long? {
        val pl = externalViewPlaylist ?: return null
        val id = nextLocalId()
        userPlaylists = userPlaylists + pl.copy(id = id, trackCount = pl.songs.size)
        showToast("已保存到我的歌单")
        return id
    }

    /**
     * Unparseable input sets an error without starting a request; a fetch that fails or returns no
     * songs counts as an import failure. On success the songs are deduplicated by songKey and
     * onSuccess receives the new id on the main thread.
     */
    fun importPlaylistFromLink(input: String, onSuccess: (Long) -> Unit) {
        val link = parsePlaylistLink(input)
        if (link == null) {
            importPlaylistError = "无法识别的歌单链接或ID"
            return
        }
        importPlaylistError = null
        importPlaylistLoading = true
        viewModelScope.launch {
            val data = try {
                withContext(Dispatchers.IO) { MusicApiService.fetchPlaylistImport(link.platform, link.playlistId) }
            } catch (e: Exception) { null }
            importPlaylistLoading = false
            if (data == null || data.songs.isEmpty()) {
                importPlaylistError = "导入失败：未获取到歌单内容"
                return@launch
            }
            val id = nextLocalId()
            userPlaylists = userPlaylists + Playlist(id, data.name, data.songs.distinctBy { songKey(it) }, data.coverUrl)
            showToast("已导入歌单: ${data.name}")
            onSuccess(id)
        }
    }

    // ===== 歌单与收藏 =====

    private fun nextLocalId(): Long {
        // Takes the largest of the clock, the last id plus one and the highest playlist id plus
        // one, so ids strictly increase within a session; two calls in the same millisecond t give
        // t and t + 1. Songs added manually draw from the same sequence.
        lastLocalId = maxOf(System.currentTimeMillis(), lastLocalId + 1, (userPlaylists.maxOfOrNull { it.id } ?: 0L) + 1)
        return lastLocalId
    }

    /**
     * Blank names after trimming return null and create nothing.
     */
    fun createPlaylist(name: String): Long? {
        val n = name.trim()
        if (n.isEmpty()) return null
        val id = nextLocalId()
        userPlaylists = userPlaylists + Playlist(id, n)
        return id
    }

    fun deletePlaylist(id: Long) { userPlaylists = userPlaylists.filterNot { it.id == id } }

    /** 不提示（搜索页的歌单选择器自己提示），返回给用户的提示文字 */
    fun addToPlaylist(playlistId: Long, song: Song): String? {
        // Returns null when the playlist does not exist and a message for a duplicate by songKey.
        // A playlist with a blank cover takes the added song's cover.
        val pl = userPlaylists.find { it.id == playlistId } ?: return null
        if (pl.songs.any { sameSong(it, song) }) return "歌曲已在歌单中"
        val songs = pl.songs + song
        userPlaylists = userPlaylists.map {
            if (it.id == playlistId) it.copy(songs = songs, trackCount = songs.size, coverUrl = it.coverUrl.ifBlank { song.coverUrl }) else it
        }
        return "已添加到「${pl.name}」"
    }

    /**
     * Same as addToPlaylist but shows the returned message as a toast.
     */
    fun addSongToPlaylist(playlistId: Long, song: Song) { addToPlaylist(playlistId, song)?.let(::showToast) }

    /**
     * Recomputes trackCount from the remaining songs so it stays equal to the list size.
     */
    fun removeSongFromPlaylist(playlistId: Long, song: Song) {
        userPlaylists = userPlaylists.map {
            if (it.id != playlistId) it else it.songs.filterNot { s -> sameSong(s, song) }.let { s -> it.copy(songs = s, trackCount = s.size) }
        }
    }

    fun isFavorite(song: Song): Boolean = favorites.any { sameSong(it, song) }

    /**
     * New favorites go to the front; an existing one, matched by songKey, is removed.
     */
    fun toggleFavorite(song: Song) {
        favorites = if (isFavorite(song)) favorites.filterNot { sameSong(it, song) } else listOf(song) + favorites
    }

    fun toggleLike(song: Song) = toggleFavorite(song)

    fun removeFavorite(song: Song) { favorites = favorites.filterNot { sameSong(it, song) } }

    /**
     * Duplicates are checked by exact trimmed title and artist, not by songKey, since manual songs
     * get a new id each time.
     */
    fun addFavoriteManual(title: String, artist: String) {
        if (title.isBlank()) return
        val song = Song(id = nextLocalId(), title = title.trim(), artist = artist.trim())
        if (favorites.none { it.title == song.title && it.artist == song.artist }) favorites = listOf(song) + favorites
    }

    /** 每行 "歌名 - 歌手"，返回新增数量 */
    fun importFavoritesFromText(text: String): Int {
        // Lines starting with "歌单:" are skipped. The split is on the last " - ", so "A - B - C"
        // gives title "A - B" and artist "C"; a line without it becomes a title with an empty
        // artist. Duplicate checks see songs added earlier in the same call, and new entries are
        // appended at the end.
        var added = 0
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("歌单:")) continue
            val cut = raw.lastIndexOf(" - ")
            val title = if (cut >= 0) raw.substring(0, cut).trim() else line
            val artist = if (cut >= 0) raw.substring(cut + 3).trim() else ""
            if (title.isEmpty() || favorites.any { it.title == title && it.artist == artist }) continue
            favorites = favorites + Song(id = nextLocalId(), title = title, artist = artist)
            added++
        }
        return added
    }

    fun exportFavoritesAsText(): String =
        favorites.joinToString(separator = "\n", transform = ExportFavoritesLineFormatter)

    fun exportAllPlaylistsAsText(): String =
        userPlaylists.joinToString(separator = "\n\n", transform = ExportAllPlaylistsEntryFormatter)

    // ===== 搜索 =====

    fun updateSearchQuery(q: String) { searchQuery = q }

    /**
     * Blank queries are ignored. Each new search cancels the previous job and bumps the token;
     * share-link queries are resolved to a single song and played at once, and they are kept out
     * of search history.
     */
    fun performOnlineSearch(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        searchQuery = q
        searchJob?.cancel()
        val token = ++searchToken
        isSearching = true
        searchError = null
        val isShareLink = "douyin.com" in q || "qishui" in q
        if (!isShareLink) searchHistory = (listOf(q) + searchHistory.filter { it != q }).take(MAX_SEARCH_HISTORY)
        searchJob = viewModelScope.launch {
            try {
                if (isShareLink) {
                    val song = withContext(Dispatchers.IO) { MusicApiService.parseDouyinLink(q) }
                    if (song == null) {
                        onlineResults = emptyList()
                        searchError = "链接解析失败"
                    } else {
                        onlineResults = listOf(song)
                        playSong(song)
                    }
                    return@launch
                }
                // Three modes: all plugin sources in parallel, the single selected plugin source,
                // or a server keyword search.
                onlineResults = when {
                    apiMode == "lx_plugin" && lxSelectedSource == ALL_SOURCES ->
                        withContext(Dispatchers.IO, LxAllSourcesSearch(this@MusicViewModel, q))
                    apiMode == "lx_plugin" ->
                        withContext(Dispatchers.IO, LxSearch(this@MusicViewModel, q))
                    else -> withContext(Dispatchers.IO, KeywordSearch(q))
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                onlineResults = emptyList()
                searchError = "搜索失败: ${e.message}"
            } finally {
                // Only the latest search clears the spinner; a cancelled older one leaves it to
                // its successor.
                if (token == searchToken) isSearching = false
            }
        }
    }

    fun clearSearchHistory() { searchHistory = emptyList() }

    /**
     * Runs one task per enabled plugin and each of its sources that is not disabled, all in
     * parallel; results are flattened and deduplicated by songKey, keeping the first occurrence.
     * If any task throws, awaitAll rethrows and the whole search fails.
     */
    suspend fun searchAllSources(keyword: String): List<Song> = coroutineScope {
        lxPlugins.filter { it.enabled }.flatMap { p ->
            p.sources.filter { it !in p.disabledSources }.map { source ->
                async(block = SearchAllSourcesPerSourceTask(this@MusicViewModel, p.id, source, lxTimeoutMs, keyword))
            }
        }.awaitAll().flatten().distinctBy { songKey(it) }
    }

    // ===== 下载 =====

    fun downloadSong(song: Song) {
        // Passes no quality key, so runDownload starts from selectedQuality.
        downloadState = DownloadState.Downloading(song.platformId, 0f)
        viewModelScope.launch { runDownload(null, song) }
    }

    /**
     * File deletion errors are ignored; the entry is removed by path whether or not the file was
     * deleted.
     */
    fun deleteDownloadedSong(d: DownloadedSong) {
        try { File(d.filePath).delete() } catch (_: Exception) {}
        downloadedSongs = downloadedSongs.filterNot { it.filePath == d.filePath }
    }

    fun saveDownloadedSongs() = LibraryJson.saveList(K_DOWNLOADS, downloadedSongs, LibraryJson::downloadedToJson)

    /**
     * Replaces path separators, reserved characters and newline, carriage return and tab with
     * underscores; "AC/DC" and "Song?" give "AC_DC - Song_".
     */
    fun buildDownloadFileName(artist: String, title: String): String =
        (if (artist.isBlank()) title else "$artist - $title").replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), "_").trim()

    /**
     * Returns 0 when the file cannot be read or has no duration tag; the retriever is released in
     * every case.
     */
    fun readAudioDurationMs(path: String): Long {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /**
     * These helpers run their request objects in the calling coroutine's scope, so runDownload can
     * wrap them in withContext or withTimeoutOrNull.
     */
    private suspend fun CoroutineScope.showFallbackDirToast(vm: MusicViewModel) = DownloadSongFallbackDirToast(vm).invoke(this)

    private suspend fun CoroutineScope.fetchLrcText(target: Song) = DownloadSongLyricTextRequest(this@MusicViewModel, target).invoke(this)

    private suspend fun CoroutineScope.fetchCover(target: Song) = DownloadSongCoverRequest(target).invoke(this)

    private suspend fun CoroutineScope.writeAudioTags(outputFile: File, metadata: AudioTagWriter.AudioMetadata) =
        DownloadSongWriteTags(outputFile, metadata).invoke(this)

    // ===== 缓存 / 崩溃日志 =====

    fun clearCache() {
        // Deletes everything inside cacheDir but not the directory itself, on IO; success and
        // failure are reported back on the main thread.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { getApplication<Application>().cacheDir.listFiles()?.forEach { it.deleteRecursively() } }
                clearCacheDone()
            } catch (e: Exception) {
                clearCacheFailed(e)
            }
        }
    }

    fun refreshCrashLogs() { crashLogs = CrashLogStore.load() }

    fun clearCrashLogs() {
        CrashLogStore.clear()
        crashLogs = emptyList()
    }

    // ===== LX 插件 =====

    fun addLxLog(msg: String) {
        // Each entry is stamped with the local time as HH:mm:ss, and only the newest MAX_LX_LOGS
        // entries are kept.
        Log.d("LxPlugin", msg)
        val time = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
        lxDebugLogs = (lxDebugLogs + "[$time] $msg").takeLast(MAX_LX_LOGS)
    }

    fun clearLxLogs() { lxDebugLogs = emptyList() }

    private fun refreshLxPlugins() { lxPlugins = lxPluginManager.plugins() }

    /**
     * The first plugin installed while none is selected becomes the selection with ALL_SOURCES,
     * which also switches apiMode to plugin mode.
     */
    internal fun onLxPluginInstalled(entry: LxPluginEntry, fileUri: String) {
        refreshLxPlugins()
        addLxLog("已安装插件: ${entry.name} (${entry.sources.joinToString()}) $fileUri")
        if (lxSelectedPluginId.isBlank()) updateLxSelection(entry.id, ALL_SOURCES)
    }

    /**
     * Reads the picked file, rejects anything over 2 * 1024 * 1024 = 2,097,152 bytes, decodes it
     * as UTF-8, checks its content, loads it and reports installation on Main. Every failure,
     * including an unreadable file, is returned as Result.failure rather than thrown.
     */
    suspend fun importLxPlugin(uri: Uri): Result<LxPluginEntry> = withContext(Dispatchers.IO) {
        try {
            val app = getApplication<Application>()
            val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IllegalStateException("无法读取插件文件")
            if (bytes.size > 2 * 1024 * 1024) throw IllegalArgumentException("插件大小不能超过2MB")
            val script = String(bytes, Charsets.UTF_8)
            ensurePluginHashAllowed(sha256Hex(bytes), script)
            val fileUri = uri.toString()
            val entry = lxPluginManager.loadPluginFromScript(script, fileUri, LxRuntimeOptions(lxTimeoutMs, lxAllowHttp)).getOrThrow()
            withContext(Dispatchers.Main, LxPluginInstalledUpdate(this@MusicViewModel, entry, fileUri))
            Result.success(entry)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun importLxPluginFromUrl(url: String): Result<Unit> =
        withContext(Dispatchers.IO, ImportLxPluginFromUrlBody(url, this))

    /** 只接受看起来是落雪/洛雪兼容插件的脚本 */
    fun ensurePluginHashAllowed(sha256: String, script: String) {
        // Throws IllegalArgumentException for a blank script or one containing none of the four
        // marker substrings; importLxPlugin turns that into a failed Result.
        if (script.isBlank()) throw IllegalArgumentException("插件内容为空")
        if (listOf("lx.", "globalThis.lx", "cerumusic", "module.exports").none { it in script }) {
            throw IllegalArgumentException("不是有效的落雪音源插件")
        }
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "", transform = Sha256HexByteFormatter)

    /**
     * False for unknown ids as well as disabled plugins.
     */
    fun isPluginEnabled(id: String): Boolean = lxPlugins.find { it.id == id }?.enabled == true

    /**
     * Flips the flag in the manager, then refreshes the snapshot so the UI and source lookups see
     * the change.
     */
    fun togglePluginEnabled(id: String) {
        lxPluginManager.setEnabled(id, !isPluginEnabled(id))
        refreshLxPlugins()
    }

    /**
     * Passes true exactly when the source is currently disabled, so each call flips it; unknown
     * plugin ids do nothing.
     */
    fun toggleSourceEnabled(pluginId: String, source: String) {
        val p = lxPlugins.find { it.id == pluginId } ?: return
        lxPluginManager.setSourceEnabled(pluginId, source, source in p.disabledSources)
        refreshLxPlugins()
    }

    /**
     * Clearing the selection afterwards with no plugins left puts apiMode back to "server".
     */
    fun removeAllLxPlugins() {
        lxPlugins.forEach { lxPluginManager.remove(it.id) }
        refreshLxPlugins()
        updateLxSelection("", "")
    }

    /**
     * The selection is cleared only if the removed plugin was the selected one.
     */
    fun removeLxPluginById(id: String) {
        lxPluginManager.remove(id)
        refreshLxPlugins()
        if (lxSelectedPluginId == id) updateLxSelection("", "")
    }

    /**
     * Plugin mode holds when a plugin id is set, or when the source is ALL_SOURCES and plugins
     * exist. For example id "" with ALL_SOURCES and two plugins gives "lx_plugin", while id ""
     * with source "" gives "server".
     */
    fun updateLxSelection(pluginId: String, source: String) {
        lxSelectedPluginId = pluginId
        lxSelectedSource = source
        apiMode = if (pluginId.isBlank() && (source != ALL_SOURCES || lxPlugins.isEmpty())) "server" else "lx_plugin"
    }

    /**
     * Changes only the source; apiMode is left as it was.
     */
    fun updateLxSelectedSource(source: String) { lxSelectedSource = source }

    /**
     * Falls back to the first plugin when the selected id is unknown, and to its first enabled
     * source when the selection is blank or ALL_SOURCES; throws when there is no plugin or no
     * enabled source.
     */
    private fun testPluginAndSource(): Pair<String, String> {
        val plugin = lxPlugins.find { it.id == lxSelectedPluginId } ?: lxPlugins.firstOrNull()
            ?: throw IllegalStateException("尚未导入插件")
        val source = lxSelectedSource.takeIf { it.isNotBlank() && it != ALL_SOURCES }
            ?: plugin.sources.firstOrNull { it !in plugin.disabledSources } ?: throw IllegalStateException("插件没有可用音源")
        return plugin.id to source
    }

    /**
     * Logs the keyword, result count or error to the LX debug log; failures come back as
     * Result.failure.
     */
    suspend fun testLxSearch(keyword: String): Result<List<Song>> = try {
        val (pluginId, source) = testPluginAndSource()
        addLxLog("测试搜索: $keyword @ $source")
        val list = withContext(Dispatchers.IO) { lxPluginManager.search(pluginId, source, keyword, lxTimeoutMs) }
        addLxLog("测试搜索结果: ${list.size} 首")
        Result.success(list)
    } catch (e: Exception) {
        addLxLog("测试搜索失败: ${e.message}")
        Result.failure(e)
    }

    /**
     * Tries only the first quality in the ladder, preferring the song's own plugin and source over
     * the test defaults; a blank URL counts as a failure.
     */
    suspend fun testLxMusicUrl(song: Song): Result<String> = try {
        val (pluginId, source) = testPluginAndSource()
        val q = resolvePluginQualityAttempts(song).first()
        val r = withContext(
            Dispatchers.IO,
            PluginMusicUrlRequest(this, song.lxPluginId.ifBlank { pluginId }, effectiveLxSource(song).ifBlank { source }, song, lxTimeoutMs, q)
        )
        if (r.url.isBlank()) throw IllegalStateException("插件未返回播放链接")
        addLxLog("测试播放链接: ${r.url}")
        Result.success(r.url)
    } catch (e: Exception) {
        addLxLog("测试播放链接失败: ${e.message}")
        Result.failure(e)
    }

    // ===== 升级激活 =====

    fun checkGroupMembership(qq: String) {
        // A blank input only sets a message; otherwise the loading flag is set and the message
        // cleared before the extension runs.
        val q = qq.trim()
        if (q.isEmpty()) { upgradeActivationMsg = "请输入QQ号"; return }
        isUpgradeActivationLoading = true
        upgradeActivationMsg = null
        viewModelScope.launch { checkGroupMembershipExt(q) }
    }

    /**
     * Passes the stored device id, created if absent, along with the trimmed input.
     */
    fun requestActivation(qq: String) {
        val q = qq.trim()
        if (q.isEmpty()) { upgradeActivationMsg = "请输入QQ号"; return }
        isUpgradeActivationLoading = true
        upgradeActivationMsg = null
        viewModelScope.launch(block = MusicViewModelRequestActivationClosure(q, LocalStorage.loadOrCreateDeviceId(), this))
    }

    /**
     * Blank codes only set a message; otherwise the extension runs with the device id and the
     * trimmed code.
     */
    fun activateWithCode(code: String) {
        val c = code.trim()
        if (c.isEmpty()) { upgradeActivationMsg = "请输入激活码"; return }
        isUpgradeActivationLoading = true
        upgradeActivationMsg = null
        viewModelScope.launch { activateWithCodeExt(LocalStorage.loadOrCreateDeviceId(), c) }
    }

    companion object {
        /**
         * Sentinel source value meaning search every enabled plugin source; it is never passed to
         * a plugin as a real source.
         */
        const val ALL_SOURCES = "__all__"
        private const val MAX_HISTORY = 100
        private const val MAX_SEARCH_HISTORY = 20
        private const val MAX_LX_LOGS = 300
        private const val K_HISTORY = "play_history"
        private const val K_FAVORITES = "favorites"
        private const val K_PLAYLISTS = "user_playlists"
        private const val K_SEARCH_HISTORY = "search_history"
        private const val K_DOWNLOADS = "downloaded_songs"
        private const val K_EFFECTS = "audio_effect_settings"
        /**
         * Maps platform display names to short LX source keys; effectiveLxSource reads it forward,
         * and fetchMusicUrlWithFallback reads it in reverse to turn an LX key back into a display
         * name.
         */
        private val LX_SOURCE_BY_PLATFORM = mapOf("QQ音乐" to "tx", "网易云" to "wy", "酷狗" to "kg", "酷我" to "kw", "咪咕" to "mg")
        /**
         * Only these device types, plus the wired ones below, count as headphones in
         * refreshHeadphoneState.
         */
        private val BLUETOOTH_TYPES = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET)
        private val WIRED_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET
        )
    }

    // ===== 滚动位置持久化 =====

    fun saveScrollState(key: String, index: Int, offset: Int) {
        // postValue can be called from any thread; posting toMap() sends a copy so later changes
        // to scrollStates do not alter the posted map.
        scrollStates[key] = index to offset
        scrollStatesLive.postValue(scrollStates.toMap())
    }



    /**
     * Resolves a URL (plugin ladder first, then server fallback), picks a folder and extension,
     * downloads the file, embeds tags on a best-effort basis, then records the result. Any
     * exception ends in DownloadState.Error with a toast.
     */
    private suspend fun runDownload(qualityKey: String?, target: Song) {
        try {
            // A blank or null quality key falls back to the selected quality's LX key.
            val requestedLxQuality = qualityKey?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: selectedQuality.lxKey
            val effectiveSource = effectiveLxSource(target)
            val qualityAttempts = resolvePluginQualityAttempts(target, requestedLxQuality)
            var downloadUrl = ""
            var downloadHeaders: Map<String, String> = emptyMap()
            var resolvedLxQuality = requestedLxQuality

            // Stops at the first quality whose plugin result has a URL; request headers are kept
            // only from a plugin result.
            for ((idx, q) in qualityAttempts.withIndex()) {
                val result = try {
                    tryPluginMusicUrl(effectiveSource, target, q)
                } catch (e: Exception) {
                    null
                }
                if (result != null && result.url.isNotBlank()) {
                    downloadUrl = result.url
                    downloadHeaders = result.headers
                    resolvedLxQuality = q
                    if (idx > 0) android.util.Log.d("MusicVM", "下载品质回退: ${qualityAttempts.first()} -> $q")
                    break
                }
            }

            // Server fallback starts from the requested quality; its URL is used without extra
            // headers, and resolvedLxQuality keeps the requested key.
            if (downloadUrl.isBlank()) {
                val fallbackQualities = fallbackServerQualitiesForLxKey(requestedLxQuality)
                val serverResult = fetchMusicUrlWithFallback(target, fallbackQualities)
                downloadUrl = serverResult.first.url.orEmpty()
                if (downloadUrl.isNotEmpty()) android.util.Log.d("MusicVM", "下载回退服务端API")
            }

            if (downloadUrl.isBlank()) {
                downloadState = DownloadState.Error("获取下载链接失败")
                showToast("获取下载链接失败，请稍后重试")
                return
            }

            // Files are grouped by platform, with songs lacking one placed in "其他".
            val platformDir = target.platform.ifBlank { "其他" }
            var dir = File(downloadDir, platformDir)
            if (!dir.exists()) {
                val created = dir.mkdirs()
                // When the public folder cannot be created, the app-specific Music directory (or
                // internal files) is used and the user is told by a toast.
                if (!created) {
                    val fallbackDir = getApplication<Application>().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                        ?: getApplication<Application>().filesDir
                    dir = File(fallbackDir, platformDir)
                    if (!dir.exists()) dir.mkdirs()
                    android.util.Log.w("MusicVM", "公共目录无权限，回退到: ${dir.absolutePath}")
                    withContext(Dispatchers.Main) { showFallbackDirToast(this@MusicViewModel) }
                }
            }

            val normalizedResolvedQuality = normalizeLxQualityKey(resolvedLxQuality)
            // URL hints win over quality; a URL containing ".m4a" gives m4a even at a lossless
            // quality. Without hints, resolved "flac24bit" gives flac, and anything unrecognised
            // gives mp3.
            val ext = when {
                downloadUrl.contains(".flac", true) -> "flac"
                downloadUrl.contains(".m4a", true) -> "m4a"
                downloadUrl.contains(".wav", true) -> "wav"
                normalizedResolvedQuality in setOf("flac", "flac24bit", "flac32bit", "hires", "master", "atmos", "atmos_plus") -> "flac"
                normalizedResolvedQuality == "wav" -> "wav"
                else -> "mp3"
            }
            val fileName = "${buildDownloadFileName(target.artist, target.title)}.$ext"
            val outputFile = File(dir, fileName)

            withContext(Dispatchers.IO) {
                downloadSongBody(downloadUrl, downloadHeaders, outputFile, this@MusicViewModel, target)
            }

            // Lyrics and cover each get at most 8,000 ms; a timeout gives empty lyrics or no
            // cover, and any tagging error is only logged, so the download still counts as
            // successful.
            try {
                val lyrics = withTimeoutOrNull(8000) { fetchLrcText(target) } ?: ""
                val cover = if (target.coverUrl.isNotBlank()) {
                    withTimeoutOrNull(8000) { fetchCover(target) }
                } else {
                    null
                }
                val coverBytes = cover?.first
                // A cover fetch without a MIME type is tagged as JPEG.
                val coverMime = cover?.second ?: "image/jpeg"
                val tagMeta = AudioTagWriter.AudioMetadata(
                    title = target.title,
                    artist = target.artist,
                    album = target.album,
                    lyrics = lyrics,
                    coverData = coverBytes,
                    coverMimeType = coverMime
                )
                withContext(Dispatchers.IO) {
                    writeAudioTags(
                        outputFile = outputFile,
                        metadata = tagMeta
                    )
                }
            } catch (e: Exception) {
                android.util.Log.w("MusicVM", "嵌入音频标签失败: ${e.message}")
            }

            // The duration read from the file is used only when the song had none, so a known
            // duration is never replaced.
            val durationMs = readAudioDurationMs(outputFile.absolutePath)
            val downloadedSong = if (durationMs > 0L && target.duration <= 0L) {
                target.copy(duration = durationMs)
            } else {
                target
            }

            // Any earlier entry with the same path is replaced, so downloading the same song again
            // leaves a single entry.
            downloadedSongs = downloadedSongs.filterNot { it.filePath == outputFile.absolutePath } + DownloadedSong(
                song = downloadedSong,
                filePath = outputFile.absolutePath,
                fileSize = outputFile.length(),
                platformDir = platformDir
            )
            saveDownloadedSongs()
            downloadState = DownloadState.Success(target.title)
            showToast("下载完成: ${target.title}")
        } catch (e: Exception) {
            // Catches failures from every step above, including the file download, and reports
            // them both in downloadState and as a toast.
            android.util.Log.e("MusicVM", "下载歌曲失败", e)
            downloadState = DownloadState.Error("下载失败: ${e.message}")
            showToast("下载失败: ${e.message}")
        }
    }


}
