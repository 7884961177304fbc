package com.renvotia.app.ui.navigation

import androidx.navigation.NavHostController

internal class AppNavigationAppNavigationClosure4x2x1x12x1(private val navController: NavHostController) : Function0<Unit> {
    override fun invoke(): Unit {
        navController.popBackStack()
    }
}
