/*
 * Wraps the given onTap callback for use as the centre click handler.
 */
package com.renvotia.app.ui.navigation

internal class Headphone3DPopupEnterEffectCenterClick(private val onTap: () -> Unit) : () -> Unit {
    override fun invoke() { onTap() }
}
