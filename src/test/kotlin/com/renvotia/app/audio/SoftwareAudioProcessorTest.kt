/*
 * Feeds a half-second 16-bit stereo sine through a fresh SoftwareAudioProcessor and compares the
 * RMS of the output's left channel with the input's RMS, giving the gain in decibels. Each run
 * follows the processor call order: set fields, configure with the format, flush, queueInput,
 * getOutput. A second helper reconfigures one processor with different channel counts. With it the
 * tests check that output length follows input, that a 6-channel format leaves the processor
 * inactive, and that loud samples keep their order under gain.
 */
package com.renvotia.app.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A known sine through the processor: its level changes as the settings say. */
@RunWith(RobolectricTestRunner::class)
class SoftwareAudioProcessorTest {
    private val rate = 44100

    /** Output level (dB relative to the input) of a stereo sine at [hz] after [setup]. */
    private fun gainDb(hz: Float, setup: SoftwareAudioProcessor.() -> Unit): Double {
        val p = SoftwareAudioProcessor().apply(setup)
        p.configure(AudioProcessor.AudioFormat(rate, 2, C.ENCODING_PCM_16BIT))
        p.flush()
        // 22050 frames, each with two 2-byte samples, fill 88200 bytes, which is why the buffer
        // below is frames * 4.
        val frames = rate / 2
        val input = ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.nativeOrder())
        repeat(frames) { i ->
            val s = (0.05 * 32767 * sin(2 * PI * hz * i / rate)).toInt().toShort()
            input.putShort(s); input.putShort(s)
        }
        input.flip()
        p.queueInput(input)
        val out = p.getOutput()
        var sum = 0.0
        // Only the second half is summed, which leaves the filters' start-up transient out of the
        // level.
        val skip = frames / 2
        for (i in 0 until frames) {
            // Reads the left sample and discards the right one, so only one channel is measured.
            val l = out.short.toDouble(); out.short
            if (i >= skip) sum += l * l
        }
        val rms = sqrt(sum / (frames - skip))
        // The reference is the input sine's RMS, peak/√2 ≈ 1158.6, so an unchanged signal gives 0
        // dB and a signal tripled in amplitude gives 20·log10(3) ≈ 9.54 dB.
        return 20 * log10(rms / (0.05 * 32767 / sqrt(2.0)))
    }

    @Test
    fun eqBandBassAndLoudnessChangeTheLevel() {
        assertEquals(0.0, gainDb(1000f) {}, 0.3)
        // Band 5 of the ten, raised by 12 dB, must lift 1 kHz by about 12 dB but leave 8 kHz
        // within 1.5 dB, so that band has to act around 1 kHz.
        assertEquals(12.0, gainDb(1000f) { eqBands = FloatArray(10).also { it[5] = 12f } }, 1.0)
        assertEquals(0.0, gainDb(8000f) { eqBands = FloatArray(10).also { it[5] = 12f } }, 1.5)
        // Full bass boost is expected to add about 18 dB (±2) at 40 Hz.
        assertEquals(18.0, gainDb(40f) { bassBoost = 100 }, 2.0)
        // A loudness gain of 50 must multiply the amplitude by exactly 3 at 1 kHz.
        assertEquals(20 * log10(3.0), gainDb(1000f) { loudnessGain = 50 }, 0.3)
    }

    /** [samples] (full scale = 1) through [p] as [channels]-channel PCM, after a fresh configure. */
    private fun pcm(p: SoftwareAudioProcessor, channels: Int, vararg samples: Float): List<Short> {
        p.configure(AudioProcessor.AudioFormat(rate, channels, C.ENCODING_PCM_16BIT))
        p.flush()
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        // Each float is scaled to 16-bit: for example, 0.45 becomes 14745 and 0.55 becomes 18021.
        samples.forEach { input.putShort((it * 32767).toInt().toShort()) }
        input.flip()
        p.queueInput(input)
        val out = p.getOutput()
        return List(out.remaining() / 2) { out.short }
    }

    @Test
    fun formatChangesAndLoudPeaksKeepTheSignal() {
        val p = SoftwareAudioProcessor()
        // Four mono samples give four samples out. The same four read as two stereo frames also
        // give four, so reconfiguring to a new channel count keeps lengths intact.
        assertEquals(4, pcm(p, 1, 0.1f, 0.1f, 0.1f, 0.1f).size)
        assertEquals(4, pcm(p, 2, 0.1f, 0.1f, 0.1f, 0.1f).size)
        p.configure(AudioProcessor.AudioFormat(rate, 6, C.ENCODING_PCM_16BIT))
        // The processor declines a 6-channel format, so it reports itself inactive after that
        // configure.
        assertFalse(p.isActive())
        p.loudnessGain = 25
        // With gain applied, the two loud samples may be pushed toward full scale. They must still
        // come out in order instead of both landing on the same clipped value.
        val (quieter, louder) = pcm(p, 1, 0.45f, 0.55f)
        assertTrue("$quieter < $louder", quieter < louder)
    }
}
