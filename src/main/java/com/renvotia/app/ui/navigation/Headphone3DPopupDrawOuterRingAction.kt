/*
 * Draws the outer ring as a cyan and blue sweep-gradient outline whose stroke width follows the
 * pulse state.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class Headphone3DPopupDrawOuterRingAction(private val pulse: State<Float>) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val cx = canvas.size.width / 2f; val cy = canvas.size.height / 2f
        val r = canvas.size.minDimension / 2f - 4f
        val sweep = Brush.sweepGradient(
            0f to CyanPrimary.copy(alpha = 0.8f),
            0.3f to Color.Transparent,
            0.5f to BlueGlow.copy(alpha = 0.6f),
            0.8f to Color.Transparent,
            1f to CyanPrimary.copy(alpha = 0.8f)
        )
        // The stroke is 2.5px times pulse, so the ring thickens and thins as pulse animates. At a
        // pulse of 1.2 it is 3px wide.
        canvas.drawCircle(brush = sweep, radius = r, center = Offset(cx, cy), style = Stroke(width = 2.5f * pulse.value))
    }
}
