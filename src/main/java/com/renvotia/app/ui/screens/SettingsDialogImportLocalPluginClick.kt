/*
 * Click handler that launches the given document picker for a local plugin file.
 */
package com.renvotia.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class SettingsDialogImportLocalPluginClick(
    private val pluginPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The picker is limited to three MIME types: two JavaScript types and text/plain.
        pluginPicker.launch(
            arrayOf(
                "text/javascript",
                "application/javascript",
                "text/plain",
            ),
        )
    }
}
