/*
 * Every coordinate and size below is a fraction of the canvas, so the glyph scales with whatever
 * size the Canvas is given.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Headphone glyph: headband arc and two ear cups
internal object Headphone3DPopupDrawHeadphoneIconAction : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.width; val h = canvas.size.height
        // A start angle of 180° with a 180° sweep draws the upper half of the circle, running from
        // the left side over the top. On a 100×100 canvas the arc's box is 70×70 at (15, 12).
        canvas.drawArc(
            color = CyanPrimary, startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(w * 0.15f, h * 0.12f), size = Size(w * 0.7f, h * 0.7f),
            style = Stroke(width = w * 0.08f, cap = StrokeCap.Round)
        )
        val cup = Size(w * 0.2f, h * 0.36f)
        canvas.drawRoundRect(CyanPrimary, Offset(w * 0.08f, h * 0.46f), cup, CornerRadius(w * 0.06f))
        // The cups mirror each other. The right cup ends at 72 + 20 = 92, which leaves the same 8%
        // margin as the left cup's start at 8.
        canvas.drawRoundRect(CyanPrimary, Offset(w * 0.72f, h * 0.46f), cup, CornerRadius(w * 0.06f))
    }
}
