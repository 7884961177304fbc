/*
 * Shows PodcastScreen for the Podcast tab with only the shared view model. It gets no navigation
 * callbacks, so the screen does not push or pop routes by itself.
 */
package com.renvotia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.renvotia.app.ui.screens.PodcastScreen
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationPodcastRouteContent(
    private val viewModel: MusicViewModel,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        PodcastScreen(viewModel = viewModel)
    }
}
