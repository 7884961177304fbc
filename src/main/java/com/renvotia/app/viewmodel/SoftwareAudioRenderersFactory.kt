/*
 * Plugs the view model's own audio processor into ExoPlayer's playback by overriding how the
 * default renderers factory builds its audio sink. Each sink it builds is a DefaultAudioSink whose
 * processor chain starts with that processor.
 */
package com.renvotia.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor
import androidx.media3.exoplayer.audio.SonicAudioProcessor

/**
 * The model is kept so that buildAudioSink can read softwareAudioProcessor when a sink is built,
 * so the sink gets whatever instance the model holds at that moment.
 */
class SoftwareAudioRenderersFactory internal constructor(
    application: Application,
    private val model: MusicViewModel
) : DefaultRenderersFactory(application) {
    /**
     * The float-output and playback-params flags come from the base factory and are passed on
     * unchanged, so only the processor chain is set here.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        // The view model's software processor runs ahead of silence skipping and speed/pitch handling.
        return DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessorChain(
                DefaultAudioSink.DefaultAudioProcessorChain(
                    arrayOf<AudioProcessor>(model.softwareAudioProcessor),
                    SilenceSkippingAudioProcessor(),
                    SonicAudioProcessor()
                )
            )
            .build()
    }
}
