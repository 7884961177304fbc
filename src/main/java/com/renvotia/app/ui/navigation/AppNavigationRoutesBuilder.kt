/*
 * Registers every app destination on a NavGraphBuilder, mapping each Screen route to a content
 * class that draws its screen. All route classes share the one view model and NavHostController
 * passed in here. As a result, every screen sees the same state and navigates on the same back
 * stack. Only the playlist detail route declares an argument; every other route relies on the view
 * model for any data it needs.
 */
package com.renvotia.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.renvotia.app.viewmodel.MusicViewModel

internal class AppNavigationRoutesBuilder(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController,
) : (NavGraphBuilder) -> Unit {
    // The route closures are called, not passed as values: a class implementing a @Composable function type gets no
    // working FunctionN bridge from the Compose compiler (AbstractMethodError at run time)
    override fun invoke(builder: NavGraphBuilder) {
        // A new content object is built each time a destination composes. It holds only the two
        // references, so no screen state lives in it between calls.
        builder.composable(Screen.Discover.route, content = { AppNavigationDiscoverRouteContent(viewModel, navController)(this, it) })
        builder.composable(Screen.Playlist.route, content = { AppNavigationPlaylistRouteContent(viewModel)(this, it) })
        builder.composable(Screen.Podcast.route, content = { AppNavigationPodcastRouteContent(viewModel)(this, it) })
        builder.composable(Screen.Mine.route, content = { AppNavigationMineRouteContent(viewModel, navController)(this, it) })
        builder.composable(Screen.Search.route, content = { AppNavigationSearchRouteContent(viewModel, navController)(this, it) })
        builder.composable(Screen.Player.route, content = { AppNavigationPlayerRouteContent(viewModel, navController)(this, it) })
        builder.composable(
            Screen.PlaylistDetail.route,
            arguments = listOf(navArgument("playlistId", AppNavigationPlaylistIdArgumentBuilder)),
            content = { AppNavigationPlaylistDetailRouteContent(viewModel, navController)(this, it) }
        )
        builder.composable(Screen.HotChart.route, content = { AppNavigationHotChartRouteContent(viewModel, navController)(this, it) })
        // AppNavigationOpenAiAudioEffectClick reaches this destination after it hides the
        // headphone popup.
        builder.composable(Screen.AiAudioEffect.route, content = { AppNavigationAiAudioEffectRouteContent(viewModel, navController)(this, it) })
        builder.composable(Screen.PlaylistSquare.route, content = { AppNavigationPlaylistSquareRouteContent(viewModel, navController)(this, it) })
        builder.composable(Screen.ExternalPlaylistDetail.route, content = { AppNavigationExternalPlaylistDetailRouteContent(viewModel, navController)(this, it) })
        builder.composable(Screen.ImportPlaylist.route, content = { AppNavigationImportPlaylistRouteContent(viewModel, navController)(this, it) })
        builder.composable(Screen.Downloads.route, content = { AppNavigationDownloadsRouteContent(viewModel, navController)(this, it) })
    }
}
