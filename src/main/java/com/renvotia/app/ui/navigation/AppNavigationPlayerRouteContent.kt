/*
 * Shows PlayerScreen for the Player route with the shared view model. Its back action pops this
 * entry, so the player closes to whichever screen opened it, such as the external playlist detail
 * page.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.PlayerScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationPlayerRouteContent(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        PlayerScreen(viewModel = viewModel, onBack = { navController.popBackStack() })
    }
}
