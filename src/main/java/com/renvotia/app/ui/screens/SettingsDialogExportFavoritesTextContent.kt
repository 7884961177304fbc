/*
 * Shows the favorites export dialog body: a caption, an 8 dp gap, and a 260 dp high rounded box
 * that scrolls vertically over the text held in the shared export state. The state is read during
 * composition, so the box updates whenever the export text is replaced.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class SettingsDialogExportFavoritesTextContent(
    private val exportFavoritesText: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            Text(text = "已生成收藏列表，点击复制：", style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(8.dp))
            // Clipping comes before the background, so the translucent fill takes the 10 dp
            // rounded corners. Padding after verticalScroll insets the content and moves with it
            // as it scrolls.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp)
            ) {
                // Empty text leaves the box as a blank framed area.
                Text(
                    text = exportFavoritesText.value,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
