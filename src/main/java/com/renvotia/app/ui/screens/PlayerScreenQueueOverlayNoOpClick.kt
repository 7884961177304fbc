/*
 * Stateless click handler whose invoke does nothing; one shared instance.
 */
package com.renvotia.app.ui.screens

internal object PlayerScreenQueueOverlayNoOpClick : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
