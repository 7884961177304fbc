/*
 * Draws the middle ring as a purple and cyan sweep-gradient outline, plus six dots on the ring
 * whose size follows the pulse state.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class Headphone3DPopupDrawMiddleRingAction(private val pulse: State<Float>) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val cx = canvas.size.width / 2f; val cy = canvas.size.height / 2f
        val r = canvas.size.minDimension / 2f - 4f
        // The stops at 0 and 1 share the same colour, so no seam shows where the sweep wraps
        // around.
        val sweep = Brush.sweepGradient(
            0f to PurpleGlow.copy(alpha = 0.7f),
            0.2f to CyanPrimary.copy(alpha = 0.4f),
            0.4f to Color.Transparent,
            0.65f to PurpleGlow.copy(alpha = 0.5f),
            0.8f to Color.Transparent,
            1f to PurpleGlow.copy(alpha = 0.7f)
        )
        canvas.drawCircle(brush = sweep, radius = r, center = Offset(cx, cy), style = Stroke(width = 2f))
        // Six pulsing dots spaced evenly around the ring
        for (i in 0 until 6) {
            // i·π/3 places the dots 60° apart, starting at the right at angle 0. Because y grows
            // downward, i = 1 lands below and to the right of the centre.
            val a = i * PI / 3
            val px = cx + cos(a).toFloat() * r; val py = cy + sin(a).toFloat() * r
            // Each dot's radius is 3px times pulse, so a pulse of 1.2 gives 3.6px. Reading
            // pulse.value while drawing makes the ring redraw whenever that state changes.
            canvas.drawCircle(PurpleGlow.copy(alpha = 0.7f), 3f * pulse.value, Offset(px, py))
        }
    }
}
