/*
 * Per-frame stepper for the spectrum effect. It mutates the passed-in arrays and Compose states in
 * place, so anything reading smoothedBars sees new heights after each call. beatMultRef[0] holds a
 * beat multiplier that decays toward 1 and is raised whenever a beat fires.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import com.renvotia.app.viewmodel.MusicViewModel
import kotlin.math.sin

/** 每帧更新平滑振幅、节拍倍率与各频谱条的高度。 */
internal class LyricBackgroundEffectSpectrumFrameCallback(
    private val viewModel: MusicViewModel,
    private val beatMultRef: FloatArray,
    private val smoothedBars: FloatArray,
    private val barBandIndices: IntArray,
    private val smoothAmp: androidx.compose.runtime.MutableFloatState,
    private val lastBeatMs: androidx.compose.runtime.MutableLongState
) : (Long) -> Unit {
    override fun invoke(frameNs: Long) {
        val nowMs = frameNs / 1_000_000L
        val raw = if (viewModel.isPlaying) viewModel.softwareAudioProcessor.currentAmplitude else 0f
        // Smoothing is asymmetric: amplitude rises 55% of the way per frame and falls 12%. For
        // example, 0.2 moving toward 0.6 becomes 0.42 after one frame.
        val a = if (raw > smoothAmp.floatValue) 0.55f else 0.12f
        smoothAmp.floatValue = smoothAmp.floatValue * (1f - a) + raw * a

        // Each frame pulls the multiplier 24% of the way back to 1, so 1.3 becomes 1.228.
        beatMultRef[0] = beatMultRef[0] * 0.76f + 0.24f

        val fftData = viewModel.fftVisualizerManager.fftData
        // A sensitivity of 50 gives a factor of 1.
        val sens = viewModel.visualizerSensitivity / 50f

        // FFT data counts as live when any value exceeds 0.01. Otherwise every bar uses the
        // simulated path.
        val fftActive = fftData.any { it > 0.01f }
        val bCount = smoothedBars.size
        for (i in smoothedBars.indices) {
            val bandVal = when {
                !viewModel.isPlaying -> 0f
                // A bar whose band index lies outside fftData also falls back to the simulated
                // path.
                fftActive && barBandIndices[i] < fftData.size ->
                    (fftData[barBandIndices[i]] * sens).coerceIn(0f, 1f)
                else -> {
                    // 无 FFT 数据时用多个正弦叠加模拟频谱起伏
                    val t = i.toFloat() / (bCount - 1).coerceAtLeast(1)
                    // Frame time is taken modulo 100 seconds and expressed in seconds.
                    val timeSec = (frameNs % 100_000_000_000L) / 1_000_000_000f
                    // The envelope falls from 1 at the first bar to 0.45 at the last, so the 0.25
                    // floor is never reached.
                    val freqEnv = (1f - t * 0.55f).coerceAtLeast(0.25f)
                    val osc = ((
                        sin(5.2f * timeSec + i * 0.97f) +
                            0.62f * sin(9.8f * timeSec + i * 1.91f) +
                            0.40f * sin(2.6f * timeSec + i * 0.44f) +
                            0.24f * sin(14.5f * timeSec + i * 3.18f)
                        ) / 2.26f).coerceIn(-1f, 1f) * 0.5f + 0.52f
                    (smoothAmp.floatValue * osc.coerceIn(0.06f, 1f) * freqEnv * sens * 1.9f)
                        .coerceIn(0f, 1f)
                }
            }

            val targetVal = (beatMultRef[0] * bandVal).coerceIn(0f, 1f)
            // Bars rise 72% of the way toward their target per frame and fall 26%.
            val barAlpha = if (targetVal > smoothedBars[i]) 0.72f else 0.26f
            smoothedBars[i] = smoothedBars[i] * (1f - barAlpha) + targetVal * barAlpha
        }

        // A beat fires when smoothed amplitude exceeds 0.22 and more than 170 ms has passed since
        // the last beat. Amplitude 0.5 sets the multiplier to 1.3, which affects bars from the
        // next frame on.
        if (smoothAmp.floatValue > 0.22f && nowMs - lastBeatMs.longValue > 170L) {
            lastBeatMs.longValue = nowMs
            beatMultRef[0] = 1f + smoothAmp.floatValue * 0.60f
        }
    }
}
