/*
 * Click handler that calls the view model's clearLxLogs.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class ApiConfigDialogClearLogsClick(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearLxLogs()
    }
}
