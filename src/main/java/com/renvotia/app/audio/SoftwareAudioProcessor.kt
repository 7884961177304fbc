/*
 * Implements a Media3 audio processor that rewrites 16-bit PCM, mono or stereo, sample by sample.
 * The chain is a 10-band EQ, a bass low-shelf, then (stereo only) a delay-based widener and a
 * comb/all-pass reverb, then a per-channel compressor and a loudness gain with soft clipping.
 * Parameter setters mark dirty flags, and queueInput rebuilds coefficients at the start of the
 * next block. configure only records a pending format, which applyPendingFormat adopts lazily;
 * that call also resizes the widener delay and forces every coefficient set to rebuild. Processed
 * bytes go into one reused direct buffer that getOutput hands out once.
 */
package com.renvotia.app.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Callers write the public parameters and the processing methods read them once per block or per
 * sample. Filter memory, delay lines and buffers are changed only by queueInput, flush, reset and
 * the update helpers.
 */
class SoftwareAudioProcessor : AudioProcessor {

    companion object {
        /**
         * Zero-capacity sentinel compared by identity in getOutput and isEnded to mean "no pending
         * output".
         */
        private val EMPTY_BUFFER: ByteBuffer = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
    }

    // =========================================================================
    // Parameters — volatile, read in queueInput()
    // =========================================================================

    @Volatile var eqBands: FloatArray = FloatArray(10)
        set(value) { field = value; eqDirty = true }
    /**
     * The setter flags the shelf for rebuilding; at 0 the bass stage is skipped entirely, and each
     * step adds 0.18 dB (50 gives 9 dB).
     */
    @Volatile var bassBoost: Int = 0
        set(value) { field = value; bassDirty = true }
    /**
     * Divided by 100 in queueInput and read fresh every block, so it needs no dirty flag; the
     * widener runs only when the result exceeds 0.01.
     */
    @Volatile var virtualizer: Int = 0
    /**
     * Raises both the cross-feed gain and the stereo width of the widener.
     */
    @Volatile var isHeadphoneMode: Boolean = false
    /**
     * Gain is 1 + 0.04 per step, so 25 doubles the level before soft clipping; 0 or below skips
     * the stage.
     */
    @Volatile var loudnessGain: Int = 0
    /**
     * Scales comb delays (0.3x to 1.0x) and comb feedback (0.7 to 0.9); any change rebuilds the
     * reverb filters and drops their tails.
     */
    @Volatile var reverbRoomSize: Int = 0
        set(value) { field = value; reverbDirty = true }
    /**
     * Divided by 100 to become the one-pole smoothing factor inside each comb's feedback path.
     */
    @Volatile var reverbDamping: Int = 0
        set(value) { field = value; reverbDirty = true }
    /**
     * Used per block as the wet mix gain, but its setter also marks the reverb for rebuilding.
     */
    @Volatile var reverbWet: Int = 0
        set(value) { field = value; reverbDirty = true }
    /**
     * Compared against each sample's absolute level in dB relative to full scale.
     */
    @Volatile var compThreshold: Float = 0f   // dB
    /**
     * The compressor stage runs only when this exceeds 1.01.
     */
    @Volatile var compRatio: Float = 1.0f     // 2.0 = 2:1
    /**
     * Attack and release are multiplied by the sample rate to get a smoothing length in samples,
     * floored at one sample.
     */
    @Volatile var compAttack: Float = 0.01f   // seconds
    @Volatile var compRelease: Float = 0.1f   // seconds
    @Volatile var compMakeup: Float = 0f      // dB

    // Average absolute level of the last processed block (0..1)
    @Volatile var currentAmplitude: Float = 0f
        /**
         * Written at the end of every non-empty block from the post-effect samples.
         */
        private set

    // =========================================================================
    // AudioProcessor interface
    // =========================================================================

    private var pendingFormat: AudioProcessor.AudioFormat = AudioProcessor.AudioFormat.NOT_SET
    /**
     * Format actually in use; it lags pendingFormat until applyPendingFormat runs.
     */
    private var activeFormat: AudioProcessor.AudioFormat = AudioProcessor.AudioFormat.NOT_SET
    /**
     * Grows to the largest block seen and keeps that capacity until reset.
     */
    private var reusableBuffer: ByteBuffer = EMPTY_BUFFER
    /**
     * Either the sentinel or the buffer holding the last processed block.
     */
    private var outputBuffer: ByteBuffer = EMPTY_BUFFER
    private var inputEnded = false
    /**
     * These defaults are used until a configured format is applied.
     */
    private var sampleRate = 44100
    private var channelCount = 2

    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only 16-bit PCM with at most two channels is accepted; anything else yields NOT_SET, so
        // isActive reports false.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount > 2) {
            pendingFormat = AudioProcessor.AudioFormat.NOT_SET
            return AudioProcessor.AudioFormat.NOT_SET
        }
        pendingFormat = inputAudioFormat
        return inputAudioFormat
    }

    override fun isActive(): Boolean = pendingFormat != AudioProcessor.AudioFormat.NOT_SET

    /**
     * Reads the whole input through relative short reads and writes the processed samples, in the
     * same interleaving, into reusableBuffer. For example, 4096 bytes of stereo is 2048 samples or
     * 1024 frames.
     */
    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return

        val size = inputBuffer.remaining()
        if (reusableBuffer.capacity() < size) {
            reusableBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
        }
        // Resets position and limit so writing starts at offset 0 over the full capacity.
        reusableBuffer.clear()
        outputBuffer = reusableBuffer
        // Adopting the format here ensures the channel count and sample rate below match the
        // latest configure.
        applyPendingFormat()
        val sampleCount = size / 2
        val frameCount = if (channelCount > 0) sampleCount / channelCount else sampleCount

        // Update filter coefficients if dirty
        if (eqDirty) { eqDirty = false; updateEqCoeffs() }
        if (bassDirty) { bassDirty = false; updateBassCoeffs() }
        // reverbDirty is cleared first, so reverbInitialized is also cleared; otherwise the early
        // return in updateReverbParams would skip the rebuild.
        if (reverbDirty || !reverbInitialized) { reverbDirty = false; reverbInitialized = false; updateReverbParams() }

        val virt = virtualizer / 100f
        val reverbWetGain = reverbWet / 100f

        // Single pass: interleaved stereo
        if (channelCount == 2) {
            processStereo(inputBuffer, frameCount, virt, reverbWetGain)
        } else {
            processMono(inputBuffer, sampleCount)
        }

        // Sets the limit to the bytes written and the position to 0, so the reader sees exactly
        // this block.
        outputBuffer.flip()
    }

    /**
     * isEnded turns true only after the last processed block has been taken.
     */
    override fun queueEndOfStream() { inputEnded = true }

    /**
     * Each processed block is returned once; later calls get the sentinel until the next
     * queueInput.
     */
    override fun getOutput(): ByteBuffer {
        val buf = outputBuffer
        if (buf !== EMPTY_BUFFER) {
            outputBuffer = EMPTY_BUFFER
            return buf
        }
        return EMPTY_BUFFER
    }

    override fun isEnded(): Boolean = inputEnded && outputBuffer === EMPTY_BUFFER

    /**
     * Clears all filter memory and forces coefficient rebuilds, but keeps the format and the
     * allocated buffer.
     */
    override fun flush() {
        outputBuffer = EMPTY_BUFFER; inputEnded = false
        resetFilterStates()
        eqDirty = true; bassDirty = true; reverbDirty = true
    }

    /**
     * Beyond flush, this drops the buffer and both formats and restores the default rate and
     * channel count.
     */
    override fun reset() {
        flush()
        reusableBuffer = EMPTY_BUFFER
        pendingFormat = AudioProcessor.AudioFormat.NOT_SET
        activeFormat = AudioProcessor.AudioFormat.NOT_SET
        sampleRate = 44100; channelCount = 2
        eqDirty = true; bassDirty = true; reverbDirty = true; reverbInitialized = false
    }

    // =========================================================================
    // DSP
    // =========================================================================

    private fun processStereo(input: ByteBuffer, frameCount: Int, virt: Float, reverbWetGain: Float) {
        // Pre-compute effect flags
        val hasVirt = virt > 0.01f && delaySamples > 0
        // Comb filters stay empty until updateReverbParams has run, so this check also covers an
        // unbuilt reverb.
        val hasReverb = reverbWetGain > 0.01f && combFilters.isNotEmpty()
        val loud = loudnessGain

        var ampSum = 0f

        for (i in 0 until frameCount) {
            // Dividing by 32768 maps the signed 16-bit range onto [-1, 1).
            var l = input.short.toFloat() / 32768f
            var r = input.short.toFloat() / 32768f

            // --- 10-band EQ ---
            for (band in 0 until 10) {
                // Ten peaking filters run in series, with separate state per channel and shared
                // coefficients.
                l = eqFilters[band][0].process(l)
                r = eqFilters[band][1].process(r)
            }

            // --- Bass Boost ---
            if (bassBoost > 0) {
                l = bassFilters[0].process(l)
                r = bassFilters[1].process(r)
            }

            // --- Spatial widener ---
            if (hasVirt) {
                // Circular delay of delaySamples: the oldest sample is read before the current one
                // overwrites it.
                val dL = delayLineL[delayPos]
                val dR = delayLineR[delayPos]
                delayLineL[delayPos] = l; delayLineR[delayPos] = r
                delayPos = (delayPos + 1) % delaySamples

                val hpBoost = if (isHeadphoneMode) 1f else 0f
                // At virt 1 in headphone mode, crossGain is 0.6, so each side keeps 0.7 of itself
                // and adds 0.6 of the other side's delayed sample.
                val crossGain = (0.45f + hpBoost * 0.15f) * virt
                l = l * (1f - crossGain * 0.5f) + dR * crossGain
                r = r * (1f - crossGain * 0.5f) + dL * crossGain

                val mid = (l + r) * 0.5f
                val side = (l - r) * 0.5f
                // Scales the side signal; virt 0.5 gives width 1.5, or 1.7 in headphone mode.
                val width = 1f + virt * (1f + hpBoost * 0.4f)
                l = mid + side * width
                r = mid - side * width
            }

            // --- Reverb (only when wet > 0) ---
            if (hasReverb) {
                // A mono sum feeds four parallel combs, which are averaged and then passed through
                // two all-passes in series; the result is added equally to both channels.
                val mono = (l + r) * 0.5f
                var reverbOut = 0f
                for (comb in combFilters) reverbOut += comb.process(mono)
                reverbOut /= combFilters.size
                for (ap in allpassFilters) reverbOut = ap.process(reverbOut)
                l += reverbOut * reverbWetGain
                r += reverbOut * reverbWetGain
            }

            // --- Dynamic range compressor ---
            if (compRatio > 1.01f) {
                // Each channel has its own envelope, so the left and right channels can receive
                // different gain reduction.
                l = compressorL.process(l, compThreshold, compRatio, compAttack, compRelease, compMakeup, sampleRate)
                r = compressorR.process(r, compThreshold, compRatio, compAttack, compRelease, compMakeup, sampleRate)
            }

            // --- Loudness boost ---
            if (loud > 0) {
                val gain = 1f + loud * 0.04f
                l = softClip(l * gain)
                r = softClip(r * gain)
            }

            // A non-finite value from any stage is replaced by silence so it cannot reach the
            // output.
            if (l.isNaN() || l.isInfinite()) l = 0f
            if (r.isNaN() || r.isInfinite()) r = 0f

            // Measured before clamping, so the average can exceed 1; that is why it is coerced
            // below.
            ampSum += (if (l < 0f) -l else l) + (if (r < 0f) -r else r)

            outputBuffer.putShort(clamp16(l))
            outputBuffer.putShort(clamp16(r))
        }

        // A zero-frame block keeps the previous reading instead of dividing by zero.
        currentAmplitude = if (frameCount > 0) (ampSum / (frameCount * 2)).coerceIn(0f, 1f) else currentAmplitude
    }

    /**
     * Mono uses only the index-0 filters and compressorL; the widener and reverb are not applied.
     */
    private fun processMono(input: ByteBuffer, sampleCount: Int) {
        val loud = loudnessGain
        var ampSum = 0f

        for (i in 0 until sampleCount) {
            var s = input.short.toFloat() / 32768f

            for (band in 0 until 10) s = eqFilters[band][0].process(s)

            if (bassBoost > 0) s = bassFilters[0].process(s)

            // --- Dynamic range compressor (mono) ---
            if (compRatio > 1.01f) {
                s = compressorL.process(s, compThreshold, compRatio, compAttack, compRelease, compMakeup, sampleRate)
            }

            if (loud > 0) {
                val gain = 1f + loud * 0.04f
                s = softClip(s * gain)
            }

            if (s.isNaN() || s.isInfinite()) s = 0f
            ampSum += if (s < 0f) -s else s

            outputBuffer.putShort(clamp16(s))
        }

        currentAmplitude = if (sampleCount > 0) (ampSum / sampleCount).coerceIn(0f, 1f) else currentAmplitude
    }

    // =========================================================================
    // Soft clip & sample conversion helpers
    // =========================================================================

    private fun softClip(x: Float): Float {
        // Linear within ±0.5; beyond that it bends toward ±1, for example x = 1 gives 0.5 +
        // 0.5·tanh(1) ≈ 0.881.
        if (x > 0.5f) return 0.5f + 0.5f * tanh((x - 0.5f) * 2f)
        if (x < -0.5f) return -0.5f + 0.5f * tanh((x + 0.5f) * 2f)
        return x
    }

    private fun clamp16(sample: Float): Short {
        // An input of 1.0 would give 32768, which does not fit a Short, so it clamps to 32767;
        // toInt truncates toward zero.
        val s = (sample * 32768f).coerceIn(-32768f, 32767f)
        return s.toInt().toShort()
    }

    private fun tanh(x: Float): Float {
        // Clamping keeps exp(2x) finite; an overflow would give infinity divided by infinity,
        // which is NaN.
        val xClamped = x.coerceIn(-10f, 10f)
        val e2x = exp(xClamped * 2.0).toFloat()
        return (e2x - 1f) / (1f + e2x)
    }

    // =========================================================================
    // Biquad filter
    // =========================================================================

    class BiQuad {
        /**
         * Default coefficients pass input through unchanged until setCoeffs is called.
         */
        private var b0 = 1f; private var b1 = 0f; private var b2 = 0f
        private var a1 = 0f; private var a2 = 0f
        private var z1 = 0f; private var z2 = 0f

        fun setCoeffs(c: Coeffs) { b0 = c.b0; b1 = c.b1; b2 = c.b2; a1 = c.a1; a2 = c.a2 }

        /**
         * Transposed direct form: z1 and z2 carry the two samples of state between calls.
         */
        fun process(input: Float): Float {
            val out = b0 * input + z1
            z1 = b1 * input - a1 * out + z2
            z2 = b2 * input - a2 * out
            return out
        }

        /**
         * Clears the state only; the coefficients are kept.
         */
        fun reset() { z1 = 0f; z2 = 0f }

        data class Coeffs(val b0: Float, val b1: Float, val b2: Float, val a1: Float, val a2: Float)

        companion object {
            fun peakingEq(sr: Float, freq: Float, gainDb: Float, q: Float): Coeffs {
                // Gains under 0.1 dB return pass-through coefficients. Otherwise A = 10^(dB/40),
                // so 6 dB gives about 1.41, and every term is divided by a0.
                if (abs(gainDb) < 0.1f) return Coeffs(1f, 0f, 0f, 0f, 0f)
                val a = 10f.pow(gainDb / 40f)
                val w0 = 2f * PI.toFloat() * freq / sr
                val sinW0 = sin(w0); val cosW0 = cos(w0); val alpha = sinW0 / (2f * q)
                val b0 = 1f + alpha * a;          val b1 = -2f * cosW0;              val b2 = 1f - alpha * a
                val a0 = 1f + alpha / a;           val a1 = -2f * cosW0;             val a2 = 1f - alpha / a
                return Coeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
            }

            fun lowShelf(sr: Float, freq: Float, gainDb: Float): Coeffs {
                // Same near-zero shortcut as peakingEq; the shelf is also normalised by a0.
                if (abs(gainDb) < 0.1f) return Coeffs(1f, 0f, 0f, 0f, 0f)
                val a = 10f.pow(gainDb / 40f)
                val w0 = 2f * PI.toFloat() * freq / sr
                val sinW0 = sin(w0); val cosW0 = cos(w0); val alpha = sinW0 / 2f * sqrt((1 / a + a) * (1 / 0.7f - 1) + 2)
                val sqrtA2alpha = 2 * sqrt(a) * alpha
                val b0 = a * ((a + 1) - (a - 1) * cosW0 + sqrtA2alpha)
                val b1 = 2 * a * ((a - 1) - (a + 1) * cosW0)
                val b2 = a * ((a + 1) - (a - 1) * cosW0 - sqrtA2alpha)
                val a0 = (a + 1) + (a - 1) * cosW0 + sqrtA2alpha
                val a1 = -2 * ((a - 1) + (a + 1) * cosW0)
                val a2 = (a + 1) + (a - 1) * cosW0 - sqrtA2alpha
                return Coeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
            }

            fun lowPass(sr: Float, freq: Float): Coeffs {
                val w0 = 2f * PI.toFloat() * freq / sr
                val cosW0 = cos(w0); val alpha = sin(w0) / 1.414f
                val b0 = (1 - cosW0) / 2; val b1 = 1 - cosW0; val b2 = (1 - cosW0) / 2
                val a0 = 1 + alpha; val a1 = -2 * cosW0; val a2 = 1 - alpha
                return Coeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
            }

            fun highPass(sr: Float, freq: Float): Coeffs {
                val w0 = 2f * PI.toFloat() * freq / sr
                val cosW0 = cos(w0); val alpha = sin(w0) / 1.414f
                val b0 = (1 + cosW0) / 2; val b1 = -(1 + cosW0); val b2 = (1 + cosW0) / 2
                val a0 = 1 + alpha; val a1 = -2 * cosW0; val a2 = 1 - alpha
                return Coeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
            }
        }
    }

    private val eqFreqs = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)
    /**
     * Indexed [band][channel]; mono processing uses channel 0.
     */
    private var eqFilters: Array<Array<BiQuad>> = Array(10) { arrayOf(BiQuad(), BiQuad()) }
    /**
     * Set by the eqBands setter, flush and format changes, and cleared by queueInput before
     * rebuilding.
     */
    @Volatile private var eqDirty = true

    // =========================================================================
    // Bass Boost: Low-Shelf Biquad (120Hz)
    // =========================================================================

    private var bassFilters: Array<BiQuad> = arrayOf(BiQuad(), BiQuad())
    @Volatile private var bassDirty = true

    // =========================================================================
    // Spatial Widener (M/S style)
    // =========================================================================

    private var delayLineL = FloatArray(0)
    private var delayLineR = FloatArray(0)
    private var delaySamples = 0
    private var delayPos = 0

    // =========================================================================
    // Schroeder Reverb
    // =========================================================================

    class CombFilter(private val delayLength: Int, private val feedback: Float, private val damp: Float) {
        /**
         * delayLength must be at least 1; updateReverbParams floors every delay at 1.
         */
        private val buffer = FloatArray(delayLength); private var pos = 0; private var lpState = 0f
        /**
         * Returns the sample from delayLength calls ago. The feedback passes through a one-pole
         * low-pass, and damp 0 leaves it unsmoothed.
         */
        fun process(input: Float): Float { val d = buffer[pos]; lpState = d * (1 - damp) + lpState * damp; buffer[pos] = input + lpState * feedback; pos = (pos + 1) % delayLength; return d }
        fun reset() { buffer.fill(0f); pos = 0; lpState = 0f }
    }

    class AllpassFilter(private val delayLength: Int, private val gain: Float) {
        private val buffer = FloatArray(delayLength); private var pos = 0
        /**
         * Outputs the delayed value minus the input and stores the input plus gain times the
         * delayed value.
         */
        fun process(input: Float): Float { val d = buffer[pos]; val out = -input + d; buffer[pos] = input + gain * d; pos = (pos + 1) % delayLength; return out }
        fun reset() { buffer.fill(0f); pos = 0 }
    }

    /**
     * Replaced wholesale by updateReverbParams, which discards the old tails.
     */
    private var combFilters: Array<CombFilter> = emptyArray()
    private var allpassFilters: Array<AllpassFilter> = emptyArray()
    private var reverbInitialized = false; @Volatile private var reverbDirty = true

    // =========================================================================
    // Dynamic Range Compressor (envelope follower)
    // =========================================================================

    class DynamicCompressor {
        /**
         * Smoothed gain reduction in dB, never negative once started from 0.
         */
        private var envelope = 0f

        fun process(sample: Float, threshold: Float, ratio: Float, attack: Float, release: Float, makeup: Float, sr: Int): Float {
            // Flooring the level at 1e-8 (-160 dB) avoids log10(0).
            val inputLevel = abs(sample).coerceAtLeast(1e-8f)
            val inputDb = 20f * log10(inputLevel)
            val overDb = (inputDb - threshold).coerceAtLeast(0f)
            // With threshold -20, ratio 4 and a -8 dB sample, the overshoot is 12 dB and the
            // target reduction is 9 dB.
            val gainReductionDb = overDb * (1f - 1f / ratio)
            if (gainReductionDb > envelope) {
                // Rising reduction uses the attack constant; at 44100 Hz and 0.01 s this is 441
                // samples, so alpha ≈ 0.9977.
                val alpha = exp(-1f / (sr * attack).coerceAtLeast(1f))
                envelope = alpha * envelope + (1f - alpha) * gainReductionDb
            } else {
                val alpha = exp(-1f / (sr * release).coerceAtLeast(1f))
                envelope = alpha * envelope + (1f - alpha) * gainReductionDb
            }
            val totalGainDb = -envelope + makeup
            val gainLinear = 10f.pow(totalGainDb / 20f)
            return sample * gainLinear
        }
        fun reset() { envelope = 0f }
    }

    private val compressorL = DynamicCompressor()
    private val compressorR = DynamicCompressor()

    // =========================================================================
    // Filter init & state management
    // =========================================================================

    fun applyPendingFormat() {
        if (pendingFormat == AudioProcessor.AudioFormat.NOT_SET || pendingFormat == activeFormat) return
        activeFormat = pendingFormat; sampleRate = pendingFormat.sampleRate; channelCount = pendingFormat.channelCount
        delaySamples = (sampleRate * 0.0008).toInt().coerceAtLeast(1)
        delayLineL = FloatArray(delaySamples); delayLineR = FloatArray(delaySamples); delayPos = 0
        // A new rate invalidates every coefficient set and every reverb delay length.
        eqDirty = true; bassDirty = true; reverbDirty = true; reverbInitialized = false
    }

    private fun updateEqCoeffs() {
        // Called first so the coefficients use the current sample rate.
        applyPendingFormat()
        // The reference is read once; a shorter array leaves its missing bands at 0 dB, and
        // editing elements in place does not set eqDirty.
        val bands = eqBands
        for (i in 0 until 10) {
            val gainDb = if (i in bands.indices) bands[i] else 0f
            // Widest Q at the outer bands, narrower toward the middle
            val q = when (i) { 0, 9 -> 0.8f; 1, 8 -> 1.0f; else -> 1.2f }
            val coeffs = BiQuad.peakingEq(sampleRate.toFloat(), eqFreqs[i], gainDb, q)
            eqFilters[i][0].setCoeffs(coeffs); eqFilters[i][1].setCoeffs(coeffs)
        }
    }

    private fun updateBassCoeffs() {
        applyPendingFormat()
        val gainDb = bassBoost * 0.18f // 0.18 dB per step
        // The shelf corner is fixed at 120 Hz, and both channels share one coefficient set.
        val coeffs = BiQuad.lowShelf(sampleRate.toFloat(), 120f, gainDb)
        bassFilters[0].setCoeffs(coeffs); bassFilters[1].setCoeffs(coeffs)
    }

    private fun updateReverbParams() {
        applyPendingFormat()
        if (reverbInitialized && !reverbDirty) return
        val combDelays = IntArray(4)
        val sr = sampleRate
        // Room size 0..100 maps to 0.3..1.0; at 50 and 44100 Hz, the first comb is
        // 44100·0.0297·0.65 ≈ 851 samples.
        val roomScale = reverbRoomSize / 100f * 0.7f + 0.3f
        combDelays[0] = (sr * 0.0297f * roomScale).toInt().coerceAtLeast(1)
        combDelays[1] = (sr * 0.0371f * roomScale).toInt().coerceAtLeast(1)
        combDelays[2] = (sr * 0.0411f * roomScale).toInt().coerceAtLeast(1)
        combDelays[3] = (sr * 0.0437f * roomScale).toInt().coerceAtLeast(1)
        val feedback = reverbRoomSize / 100f * 0.2f + 0.7f
        val damp = reverbDamping / 100f
        combFilters = Array(4) { i -> CombFilter(combDelays[i], feedback, damp) }
        // At 44100 Hz the two all-pass delays are 220 and 74 samples.
        val apDelays = intArrayOf((sr * 0.005f).toInt().coerceAtLeast(1), (sr * 0.0017f).toInt().coerceAtLeast(1))
        allpassFilters = Array(2) { i -> AllpassFilter(apDelays[i], 0.5f) }
        reverbInitialized = true
    }

    /**
     * Zeroes every delay and envelope so audio from before a flush cannot bleed into later output.
     */
    private fun resetFilterStates() {
        for (band in eqFilters) { band[0].reset(); band[1].reset() }
        bassFilters[0].reset(); bassFilters[1].reset()
        delayLineL.fill(0f); delayLineR.fill(0f); delayPos = 0
        for (comb in combFilters) comb.reset()
        for (ap in allpassFilters) ap.reset()
        compressorL.reset(); compressorR.reset()
    }

    /** Number of EQ bands */
    fun getBandCount(): Int = 10

    /** Get EQ frequencies */
    fun getFrequencies(): FloatArray = eqFreqs.copyOf()
}
