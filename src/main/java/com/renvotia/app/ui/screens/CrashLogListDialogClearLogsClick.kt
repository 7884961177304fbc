/*
 * Clears all crash logs through the view model, then leaves through onBack.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class CrashLogListDialogClearLogsClick(
    private val viewModel: MusicViewModel,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.clearCrashLogs()
        onBack()
    }
}
