package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvotia.app.ui.screens.ExternalPlaylistDetailScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationAppNavigationClosure4x2x1x12(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            it: NavBackStackEntry
    ) {
        ExternalPlaylistDetailScreen(
            viewModel = viewModel,
            onBack = AppNavigationAppNavigationClosure4x2x1x12x1(navController),
            onSaveToLibrary = AppNavigationAppNavigationClosure4x2x1x12x2(
                viewModel,
                navController
            ),
            onNavigateToPlayer = { navController.navigate(Screen.Player.route) }
        )
    }
}
