package com.renvotia.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationAppNavigationClosure4x2x1(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : (NavGraphBuilder) -> Unit {
    // The route closures are called, not passed as values: a class implementing a @Composable function type gets no
    // working FunctionN bridge from the Compose compiler (AbstractMethodError at run time)
    override fun invoke(builder: NavGraphBuilder) {
        builder.composable(Screen.Discover.route, content = { AppNavigationAppNavigationClosure4x2x1x1(viewModel, navController)(this, it) })
        builder.composable(Screen.Playlist.route, content = { AppNavigationAppNavigationClosure4x2x1x2(viewModel)(this, it) })
        builder.composable(Screen.Podcast.route, content = { AppNavigationAppNavigationClosure4x2x1x3(viewModel)(this, it) })
        builder.composable(Screen.Mine.route, content = { AppNavigationAppNavigationClosure4x2x1x4(viewModel, navController)(this, it) })
        builder.composable(Screen.Search.route, content = { AppNavigationAppNavigationClosure4x2x1x5(viewModel, navController)(this, it) })
        builder.composable(Screen.Player.route, content = { AppNavigationAppNavigationClosure4x2x1x6(viewModel, navController)(this, it) })
        builder.composable(
            Screen.PlaylistDetail.route,
            arguments = listOf(navArgument("playlistId", AppNavigationAppNavigationClosure4x2x1x7)),
            content = { AppNavigationAppNavigationClosure4x2x1x8(viewModel, navController)(this, it) }
        )
        builder.composable(Screen.HotChart.route, content = { AppNavigationAppNavigationClosure4x2x1x9(viewModel, navController)(this, it) })
        builder.composable(Screen.AiAudioEffect.route, content = { AppNavigationAppNavigationClosure4x2x1x10(viewModel, navController)(this, it) })
        builder.composable(Screen.PlaylistSquare.route, content = { AppNavigationAppNavigationClosure4x2x1x11(viewModel, navController)(this, it) })
        builder.composable(Screen.ExternalPlaylistDetail.route, content = { AppNavigationAppNavigationClosure4x2x1x12(viewModel, navController)(this, it) })
        builder.composable(Screen.ImportPlaylist.route, content = { AppNavigationAppNavigationClosure4x2x1x13(viewModel, navController)(this, it) })
        builder.composable(Screen.Downloads.route, content = { AppNavigationAppNavigationClosure4x2x1x14(viewModel, navController)(this, it) })
    }
}
