/*
 * Static podcast page showing only a headline and a fixed message, in the surface-variant colour
 * and padded 24dp below, saying there is no podcast content yet.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotia.app.viewmodel.MusicViewModel

@Composable
fun PodcastScreen(viewModel: MusicViewModel) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("播客", style = MaterialTheme.typography.headlineSmall)
        Text(
            "暂无播客内容",
            modifier = Modifier.padding(top = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
