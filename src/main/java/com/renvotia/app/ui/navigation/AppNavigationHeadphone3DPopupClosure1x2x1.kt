package com.renvotia.app.ui.navigation

internal class AppNavigationHeadphone3DPopupClosure1x2x1(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() { onDismiss() }
}
