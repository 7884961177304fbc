/*
 * Edits audio effect settings in a scrollable form. Each control copies the current settings with
 * one field changed and hands the copy to updateEffectSettings, so the screen keeps no state of
 * its own. The equalizer sliders are generated from the processor's frequency list, one per band.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.AudioEffectSettings
import com.renvotia.app.viewmodel.MusicViewModel
import kotlin.math.roundToInt

@Composable
fun AiAudioEffectScreen(viewModel: MusicViewModel, onBack: () -> Unit) {
    val s = viewModel.effectSettings
    val update: (AudioEffectSettings) -> Unit = { viewModel.updateEffectSettings(it) }
    // The band count comes from the processor, not from eqGains, which may hold fewer entries.
    val freqs = viewModel.softwareAudioProcessor.getFrequencies()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("音效中心", style = MaterialTheme.typography.titleLarge)
        }
        EffectSwitch("音效总开关", s.enabled) { update(s.copy(enabled = it)) }
        EffectSwitch("耳机模式", s.headphoneMode) { update(s.copy(headphoneMode = it)) }
        Text("均衡器 (dB)", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        // Labels are rounded to whole units, so 1500 Hz shows as 2kHz and 250 Hz as 250Hz.
        freqs.forEachIndexed { i, hz ->
            val label = if (hz >= 1000f) "${(hz / 1000f).roundToInt()}kHz" else "${hz.roundToInt()}Hz"
            // A missing gain shows as 0. A change rebuilds a list as long as freqs: with 3 bands,
            // gains [2] and band 2 moved to 5, the result is [2, 0, 5]. Gains range from -12 to 12
            // dB.
            EffectSlider(label, s.eqGains.getOrElse(i) { 0f }, -12f..12f) { v ->
                update(s.copy(eqGains = List(freqs.size) { if (it == i) v else s.eqGains.getOrElse(it) { 0f } }))
            }
        }
        Text("效果", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        // Effect strengths use a 0 to 100 scale.
        EffectSlider("低音增强", s.bassBoost, 0f..100f) { update(s.copy(bassBoost = it)) }
        EffectSlider("立体声宽度", s.virtualizer, 0f..100f) { update(s.copy(virtualizer = it)) }
        EffectSlider("混响", s.reverb, 0f..100f) { update(s.copy(reverb = it)) }
        EffectSlider("压缩器", s.compressor, 0f..100f) { update(s.copy(compressor = it)) }
        EffectSlider("响度", s.loudness, 0f..100f) { update(s.copy(loudness = it)) }
    }
}

/**
 * The label takes the remaining width, so the switches line up at the right edge.
 */
@Composable
private fun EffectSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun EffectSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(72.dp))
        // onChange fires on every drag step, so each movement sends a full settings update.
        Slider(value = value, onValueChange = onChange, valueRange = range, modifier = Modifier.weight(1f))
        // The value shown is rounded, so 3.6 shows as 4.
        Text(value.roundToInt().toString(), Modifier.width(36.dp))
    }
}
