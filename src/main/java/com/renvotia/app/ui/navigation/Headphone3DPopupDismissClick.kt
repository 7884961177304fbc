/*
 * Wraps the given onDismiss callback so it can be passed as a click handler.
 */
package com.renvotia.app.ui.navigation

internal class Headphone3DPopupDismissClick(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() { onDismiss() }
}
