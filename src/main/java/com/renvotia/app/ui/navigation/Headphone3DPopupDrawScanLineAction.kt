/*
 * Draws a horizontal line that fades out toward both ends, at a height set by the scanLine state.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class Headphone3DPopupDrawScanLineAction(private val scanLine: State<Float>) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val cx = canvas.size.width / 2f
        // scanLine is a fraction of the height. A value of 0.25 on a 200px-high canvas puts the
        // line at y = 50, and the line spans 80% of the width around the centre.
        val sy = canvas.size.height * scanLine.value
        canvas.drawLine(
            brush = Brush.horizontalGradient(colors = listOf(Color.Transparent, CyanPrimary.copy(alpha = 0.25f), Color.Transparent)),
            start = Offset(cx - canvas.size.width * 0.4f, sy), end = Offset(cx + canvas.size.width * 0.4f, sy), strokeWidth = 1.5f
        )
    }
}
