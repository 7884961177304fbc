/*
 * Body of the online plugin import dialog: a hint line, a URL field bound to the shared onlineUrl
 * state, and a progress row shown only while isOnlineImporting is true. The field's enabled state
 * and the progress row both read the busy flag during composition, so they switch as the import
 * coroutine sets and clears it.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsDialogOnlineImportUrlFieldContent(
    private val onlineUrl: MutableState<String>,
    private val isOnlineImporting: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            Text(
                text = "输入JS插件的下载链接，将自动下载并导入。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // The change handler is remembered once. The field is not single-line and shows up to
            // three lines, so a long URL wraps and scrolls vertically beyond that.
            OutlinedTextField(
                value = onlineUrl.value,
                onValueChange = remember { SettingsDialogOnlineImportUrlChange(onlineUrl) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("下载链接") },
                placeholder = { Text("https://...") },
                singleLine = false,
                maxLines = 3,
                enabled = !isOnlineImporting.value,
            )
            // The 16 dp spinner, with a 2 dp stroke, and its caption take up space only during an
            // import, while the field above is disabled.
            if (isOnlineImporting.value) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("正在下载并导入...", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
