package com.renvotia.app.ui.screens

internal object PlayerScreenPlayerScreenClosure : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
