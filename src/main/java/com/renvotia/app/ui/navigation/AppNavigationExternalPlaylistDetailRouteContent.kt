/*
 * Hosts the external playlist detail route and wires the screen's back, save-to-library and
 * open-player actions to navigation.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.ExternalPlaylistDetailScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationExternalPlaylistDetailRouteContent(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // The screen gets no route argument, so the caller must already have loaded the playlist
        // into the view model, as the Discover and playlist square routes do.
        ExternalPlaylistDetailScreen(
            viewModel = viewModel,
            onBack = AppNavigationExternalPlaylistBackClick(navController),
            onSaveToLibrary = AppNavigationSaveExternalPlaylistClick(
                viewModel,
                navController
            ),
            onNavigateToPlayer = { navController.navigate(Screen.Player.route) }
        )
    }
}
