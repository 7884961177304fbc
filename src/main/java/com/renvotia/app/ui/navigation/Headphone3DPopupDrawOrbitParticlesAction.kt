package com.renvotia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws eight coloured particles orbiting the canvas centre, each followed by a three-dot trail,
 * driven by the orbit angle and pulse states.
 */
internal class Headphone3DPopupDrawOrbitParticlesAction(
    private val orbit: State<Float>, private val pulse: State<Float>
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val cx = canvas.size.width / 2f; val cy = canvas.size.height / 2f
        for (i in 0 until 8) {
            // Outer layers orbit on larger radii and move faster
            val layer = i / 3
            // Integer division groups the particles into layers: i 0–2 form layer 0, 3–5 layer 1
            // and 6–7 layer 2. Their radii are 0.28, 0.38 and 0.48 of the shorter side, and their
            // speeds are 1, 1.5 and 2.
            val r = canvas.size.minDimension * (0.28f + layer * 0.1f)
            val speed = 1f + layer * 0.5f
            // The base offsets of i·π/4 spread the particles 45° apart, and orbit.value is used as
            // an angle in radians.
            val a = orbit.value * speed + i * PI / 4
            val px = cx + cos(a).toFloat() * r; val py = cy + sin(a).toFloat() * r
            val c = when (i % 3) { 0 -> CyanPrimary; 1 -> PurpleGlow; else -> BlueGlow }
            // Fading trail behind each particle
            for (t in 1..3) {
                // Each trail dot lags by a further 0.12 rad, and its alpha is 0.15/t, giving 0.15,
                // 0.075 and 0.05.
                val ta = a - t * 0.12; val tx = cx + cos(ta).toFloat() * r; val ty = cy + sin(ta).toFloat() * r
                canvas.drawCircle(c.copy(alpha = 0.15f / t), 2f, Offset(tx, ty))
            }
            canvas.drawCircle(c.copy(alpha = 0.85f), 3.5f * pulse.value, Offset(px, py))
        }
    }
}
