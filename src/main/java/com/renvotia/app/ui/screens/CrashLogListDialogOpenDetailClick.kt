/*
 * Click handler that passes its one bound crash-log entry to onDetail.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.data.CrashLogEntry

internal class CrashLogListDialogOpenDetailClick(
    private val onDetail: (CrashLogEntry) -> Unit,
    private val entry: CrashLogEntry
) : () -> Unit {
    override fun invoke() = onDetail(entry)
}
