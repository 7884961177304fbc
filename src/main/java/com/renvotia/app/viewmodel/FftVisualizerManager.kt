/*
 * Wraps Android's Visualizer to turn one audio session's FFT capture into up to 64 magnitudes in
 * 0..1. start releases any earlier instance first, and release resets fftData to 64 zeros. The
 * callback replaces the whole array rather than editing it, so readers on other threads see a
 * complete array through @Volatile.
 */
package com.renvotia.app.viewmodel

import android.media.audiofx.Visualizer
import kotlin.math.hypot

/** 播放会话的频谱数据（0..1）；不可用时保持全零，界面改用模拟频谱 */
class FftVisualizerManager {
    @Volatile var fftData: FloatArray = FloatArray(64)
        private set
    private var visualizer: Visualizer? = null

    fun start(audioSessionId: Int) {
        release()
        // Session 0 is treated as unavailable and leaves the zeros in place.
        if (audioSessionId == 0) return
        try {
            visualizer = Visualizer(audioSessionId).apply {
                captureSize = Visualizer.getCaptureSizeRange()[0].coerceAtLeast(128)
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer?, waveform: ByteArray?, samplingRate: Int) {}
                    override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                        // Each bin is the length of a byte pair divided by 128; for example, (96,
                        // 72) gives 120 / 128 = 0.9375, and larger values clamp to 1.
                        if (fft != null) fftData = FloatArray(minOf(64, fft.size / 2)) { i ->
                            (hypot(fft[2 * i].toFloat(), fft[2 * i + 1].toFloat()) / 128f).coerceIn(0f, 1f)
                        }
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
                enabled = true
            }
        } catch (_: Throwable) { visualizer = null }
    }

    fun release() {
        try { visualizer?.release() } catch (_: Throwable) {}
        visualizer = null
        fftData = FloatArray(64)
    }
}
