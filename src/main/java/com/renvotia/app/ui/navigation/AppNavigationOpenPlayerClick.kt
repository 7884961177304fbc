/*
 * Click action that pushes the Player route onto the back stack, so Back returns to the screen
 * that called it.
 */
package com.renvotia.app.ui.navigation

import androidx.navigation.NavHostController

internal class AppNavigationOpenPlayerClick(private val navController: NavHostController) : Function0<Unit> {
    override fun invoke(): Unit {
        navController.navigate(Screen.Player.route)
    }
}
