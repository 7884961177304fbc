/*
 * Back action for the external playlist detail screen that pops the top back stack entry.
 */
package com.renvotia.app.ui.navigation

import androidx.navigation.NavHostController

internal class AppNavigationExternalPlaylistBackClick(private val navController: NavHostController) : Function0<Unit> {
    override fun invoke(): Unit {
        navController.popBackStack()
    }
}
