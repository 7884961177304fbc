package com.renvotia.app.viewmodel

/**
 * 音效设置，同时作用于 SoftwareAudioProcessor 与 NativeAudioEffects。
 * eqGains: 10 段（31Hz–16kHz）增益，-12..12 dB；其余强度 0..100。
 * compressor 0 = 关闭，越大阈值越低、压缩比越高。
 */
data class AudioEffectSettings(
    val enabled: Boolean = true,
    val eqGains: List<Float> = List(10) { 0f },
    val bassBoost: Float = 0f,
    val virtualizer: Float = 0f,
    val reverb: Float = 0f,
    val compressor: Float = 0f,
    val loudness: Float = 0f,
    val headphoneMode: Boolean = false
)
