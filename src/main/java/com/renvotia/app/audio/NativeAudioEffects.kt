/*
 * Manages Android's built-in equalizer, bass boost, virtualizer, environmental reverb and loudness
 * enhancer for one audio session, converting UI-scale numbers into each effect's native units.
 * init creates all five for a session id, each in its own try block so one failing effect leaves
 * the others usable. Every setter does nothing until its effect exists. release frees them and
 * clears the session id, and init calls it before switching sessions. setEnabled switches
 * everything together, but keeps reverb and loudness off while they still hold their "unset"
 * values.
 */
package com.renvotia.app.audio

import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.util.Log

class NativeAudioEffects {
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var reverb: EnvironmentalReverb? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Zero means no session is attached; init ignores zero ids.
     */
    private var currentSessionId = 0

    fun getBandCount(): Int = equalizer?.numberOfBands?.toInt() ?: 0
    fun isInitialized(): Boolean = equalizer != null

    fun init(audioSessionId: Int) {
        if (audioSessionId == 0) return
        // A repeat call for the same session keeps the existing effects and their settings. If the
        // equalizer failed to create last time, the call rebuilds all five.
        if (audioSessionId == currentSessionId && equalizer != null) return
        release()
        currentSessionId = audioSessionId

        try {
            // The first constructor argument is the effect priority; 0 is used for every effect
            // here.
            equalizer = Equalizer(0, audioSessionId).apply { enabled = true }
            Log.d(TAG, "EQ: ${equalizer!!.numberOfBands} 频段, 范围 ${getBandLevelRange()}")
        } catch (e: Exception) { Log.e(TAG, "EQ 初始化失败", e) }

        try {
            bassBoost = BassBoost(0, audioSessionId).apply { enabled = true; setStrength(0) }
        } catch (e: Exception) { Log.e(TAG, "BassBoost 初始化失败", e) }

        try {
            virtualizer = Virtualizer(0, audioSessionId).apply { enabled = true; setStrength(0) }
        } catch (e: Exception) { Log.e(TAG, "Virtualizer 初始化失败", e) }

        try {
            // Reverb starts disabled with its levels at -9000 mB, which setEnabled reads as "never
            // set" and keeps off.
            reverb = EnvironmentalReverb(0, audioSessionId).apply {
                enabled = false
                roomLevel = -9000
                reverbLevel = -9000
                decayTime = 100
                decayHFRatio = 1000
                reflectionsLevel = -9000
                reflectionsDelay = 0
                reverbDelay = 0
                diffusion = 1000
                density = 1000
            }
        } catch (e: Exception) { Log.e(TAG, "Reverb 初始化失败", e) }

        try {
            // Loudness starts disabled at gain 0, which setEnabled likewise treats as unset.
            loudnessEnhancer = LoudnessEnhancer(audioSessionId).apply { enabled = false; setTargetGain(0) }
        } catch (e: Exception) { Log.e(TAG, "LoudnessEnhancer 初始化失败", e) }
    }

    fun release() {
        try { equalizer?.release() } catch (_: Exception) {}
        try { bassBoost?.release() } catch (_: Exception) {}
        try { virtualizer?.release() } catch (_: Exception) {}
        try { reverb?.release() } catch (_: Exception) {}
        try { loudnessEnhancer?.release() } catch (_: Exception) {}
        equalizer = null; bassBoost = null; virtualizer = null; reverb = null; loudnessEnhancer = null; currentSessionId = 0
    }

    // ==================== EQ ====================
    fun getBandCenterFreq(band: Int): Int {
        // Android reports center frequency in milliHertz, so 60000 becomes 60 Hz. Any error, or
        // having no equalizer, yields 0.
        return try { equalizer?.getCenterFreq(band.toShort())?.let { it / 1000 } ?: 0 } catch (_: Exception) { 0 }
    }

    fun getAllBandFreqs(): List<Int> {
        // With no equalizer the UI still gets five default frequencies, even though getBandCount
        // returns 0.
        val eq = equalizer ?: return listOf(60, 230, 910, 3600, 14000)
        return (0 until eq.numberOfBands).map { getBandCenterFreq(it) }
    }

    fun getBandLevelRange(): Pair<Int, Int> {
        return try {
            (equalizer?.bandLevelRange ?: shortArrayOf(-1500, 1500)).let {
                // Converts millibels to dB with truncating division, so -1500..1500 becomes
                // -15..15.
                Pair(it[0].toInt() / 100, it[1].toInt() / 100)
            }
        } catch (_: Exception) { Pair(-15, 15) }
    }

    fun setBandLevel(band: Int, levelDb: Int) {
        // levelDb 是 UI 层的 dB，乘以 100 转成 mB（Android 内部单位）
        try { equalizer?.setBandLevel(band.toShort(), (levelDb * 100).toShort()) }
        catch (e: Exception) { Log.w(TAG, "setBandLevel($band, $levelDb) 失败: ${e.message}") }
    }

    // ==================== 内置效果器 ====================
    // UI 强度乘以 10，限制在原生强度范围（0-1000）
    fun setBassBoost(strength: Int) {
        // UI strength 50 maps to 500; 150 clamps to 1000 and negatives clamp to 0.
        try { bassBoost?.setStrength(((strength * 10).coerceIn(0, 1000)).toShort()) }
        catch (e: Exception) { Log.w(TAG, "setBassBoost($strength) 失败: ${e.message}") }
    }

    fun setVirtualizer(strength: Int) {
        try { virtualizer?.setStrength(((strength * 10).coerceIn(0, 1000)).toShort()) }
        catch (e: Exception) { Log.w(TAG, "setVirtualizer($strength) 失败: ${e.message}") }
    }

    fun setReverb(roomSize: Int, damping: Int, wet: Int) {
        val rv = reverb ?: return
        try {
            // A wet value of 0 or less restores the -9000 marker, so a later setEnabled(true)
            // leaves reverb off.
            if (wet <= 0) { rv.enabled = false; rv.reverbLevel = -9000; return }
            rv.enabled = true
            // Every roomSize-derived value grows with roomSize. At roomSize 50: decay 2550 ms,
            // reflections delay 16 ms, reverb delay 22 ms, and diffusion and density 800.
            rv.decayTime = (100 + roomSize * 49).coerceIn(100, 5000)
            // Damping 50 gives 1900 - 900 = 1000, so higher damping shortens the high-frequency
            // decay.
            rv.decayHFRatio = ((1900 - damping * 18).coerceIn(100, 1900)).toShort()
            // At wet 50 the levels are room -1500, reverb -3000 and reflections -2500 mB. At wet
            // 100 they are 0, 0 and -1000.
            rv.roomLevel = ((wet * 30 - 3000).coerceIn(-3000, 0)).toShort()
            rv.reverbLevel = ((wet * 60 - 6000).coerceIn(-6000, 0)).toShort()
            rv.reflectionsDelay = (2 + roomSize * 28 / 100).coerceIn(0, 30)
            rv.reflectionsLevel = ((wet * 30 - 4000).coerceIn(-4000, -1000)).toShort()
            rv.reverbDelay = (5 + roomSize * 35 / 100).coerceIn(0, 40)
            rv.diffusion = ((600 + roomSize * 4).coerceIn(600, 1000)).toShort()
            rv.density = ((600 + roomSize * 4).coerceIn(600, 1000)).toShort()
        } catch (e: Exception) { Log.w(TAG, "setReverb 失败: ${e.message}") }
    }

    /**
     * Takes native values directly, with wider clamps than setReverb, and always enables reverb.
     * If reverbLevel is left at -9000, a later setEnabled(true) turns it back off.
     */
    fun setReverbDirect(decayTime: Int, decayHFRatio: Int, roomLevel: Int, reverbLevel: Int, reflLevel: Int, reflDelay: Int, revDelay: Int, diffusion: Int, density: Int) {
        val rv = reverb ?: return
        try {
            rv.enabled = true
            rv.decayTime = decayTime.coerceIn(100, 20000)
            rv.decayHFRatio = decayHFRatio.coerceIn(100, 2000).toShort()
            rv.roomLevel = roomLevel.coerceIn(-9000, 0).toShort()
            rv.reverbLevel = reverbLevel.coerceIn(-9000, 2000).toShort()
            rv.reflectionsLevel = reflLevel.coerceIn(-9000, 1000).toShort()
            rv.reflectionsDelay = reflDelay.coerceIn(0, 300)
            rv.reverbDelay = revDelay.coerceIn(0, 100)
            rv.diffusion = diffusion.coerceIn(0, 1000).toShort()
            rv.density = density.coerceIn(0, 1000).toShort()
        } catch (e: Exception) { Log.w(TAG, "setReverbDirect 失败: ${e.message}") }
    }

    fun setLoudnessGain(strength: Int) {
        val le = loudnessEnhancer ?: return
        try {
            // Strength 0 or less writes gain 0, which setEnabled reads as unset.
            if (strength <= 0) { le.enabled = false; le.setTargetGain(0); return }
            le.enabled = true
            // Target gain is in mB, so strength 50 gives 1000 mB; strength 100 and above hits the
            // 2000 cap.
            le.setTargetGain((strength * 20).coerceAtMost(2000))
        } catch (e: Exception) { Log.w(TAG, "setLoudnessGain($strength) 失败: ${e.message}") }
    }

    /**
     * 统一开关所有音效
     * enabled=false 时：全部关闭
     * enabled=true 时：EQ、低音增强和环绕直接启用；混响和响度增强仅在已设置（电平/增益 > 0）时启用
     */
    fun setEnabled(enabled: Boolean) {
        try { equalizer?.enabled = enabled } catch (_: Exception) {}
        try { bassBoost?.enabled = enabled } catch (_: Exception) {}
        try { virtualizer?.enabled = enabled } catch (_: Exception) {}
        // Reverb comes back on only when its level is above the -9000 unset marker.
        try { reverb?.enabled = enabled && (reverb?.reverbLevel?.toInt() ?: -9000) > -9000 } catch (_: Exception) {}
        // Loudness comes back on only when a positive target gain was set.
        try { loudnessEnhancer?.enabled = enabled && (loudnessEnhancer?.targetGain?.let { it > 0 } ?: false) } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "NativeAudio"
    }
}
