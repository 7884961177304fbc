/*
 * Draws the popup's inner ring as a thin outline whose colour sweeps around it: blue at the start,
 * cyan halfway, and transparent in between.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object Headphone3DPopupDrawInnerRingAction : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val cx = canvas.size.width / 2f; val cy = canvas.size.height / 2f
        // The radius is half the shorter side minus 4px, so the 1.8px stroke stays inside the
        // canvas. For example, a 200×160 canvas gives r = 76.
        val r = canvas.size.minDimension / 2f - 4f
        val sweep = Brush.sweepGradient(
            0f to BlueGlow.copy(alpha = 0.6f),
            0.25f to Color.Transparent,
            0.5f to CyanPrimary.copy(alpha = 0.5f),
            0.75f to Color.Transparent,
            1f to BlueGlow.copy(alpha = 0.6f)
        )
        canvas.drawCircle(brush = sweep, radius = r, center = Offset(cx, cy), style = Stroke(width = 1.8f))
    }
}
