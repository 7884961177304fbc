/*
 * Draws three cyan circles that expand from the canvas centre and fade, all driven by a single
 * progress value.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class Headphone3DPopupDrawRipplesAction(private val rippleProgress: State<Float>) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val maxR = canvas.size.minDimension / 2f
        // Three ripples a third of a cycle apart, growing outward and fading
        for (i in 0 until 3) {
            // For example, a progress of 0.5 gives p = 0.5, 0.833 and 0.167. Each circle's radius
            // grows with p while its alpha, 0.35·(1−p), falls to zero.
            val p = (rippleProgress.value + i / 3f) % 1f
            canvas.drawCircle(CyanPrimary.copy(alpha = 0.35f * (1f - p)), maxR * p, style = Stroke(width = 2f))
        }
    }
}
