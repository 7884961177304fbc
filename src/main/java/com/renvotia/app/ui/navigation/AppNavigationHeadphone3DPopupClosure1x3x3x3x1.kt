package com.renvotia.app.ui.navigation

internal class AppNavigationHeadphone3DPopupClosure1x3x3x3x1(private val onTap: () -> Unit) : () -> Unit {
    override fun invoke() { onTap() }
}
