/*
 * Draws the four main tabs and passes the route of a tapped tab to the caller, which does the
 * actual navigation.
 */
package com.renvotia.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renvotia.app.ui.navigation.Screen

@Composable
fun BottomNavBar(currentRoute: String?, onNavigate: (String) -> Unit) {
    // List order sets the tab order from left to right, and each entry holds a route, a label and
    // an icon.
    val tabs = listOf(
        Triple(Screen.Discover.route, "发现", Icons.Filled.Explore),
        Triple(Screen.Playlist.route, "歌单", Icons.AutoMirrored.Filled.QueueMusic),
        Triple(Screen.Podcast.route, "播客", Icons.Filled.Podcasts),
        Triple(Screen.Mine.route, "我的", Icons.Filled.Person)
    )
    NavigationBar {
        for ((route, label, icon) in tabs) {
            // A tab is shown as selected only on an exact route match. Tapping the current tab
            // does nothing, so the same route is never navigated to twice.
            NavigationBarItem(
                selected = currentRoute == route,
                onClick = { if (currentRoute != route) onNavigate(route) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) }
            )
        }
    }
}
