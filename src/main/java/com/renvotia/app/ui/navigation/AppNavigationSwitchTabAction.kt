package com.renvotia.app.ui.navigation

import androidx.navigation.NavHostController

internal class AppNavigationSwitchTabAction(private val navController: NavHostController) : Function1<String, Unit> {
    override fun invoke(route: String): Unit {
        // Keep a single Discover root on the back stack and restore each tab's saved state
        navController.navigate(route) {
            // Entries above Discover are popped, and their state is saved so that restoreState can
            // bring it back.
            popUpTo(Screen.Discover.route) {
                saveState = true
            }
            // Reselecting the current tab does not stack a duplicate entry.
            launchSingleTop = true
            restoreState = true
        }
    }
}
