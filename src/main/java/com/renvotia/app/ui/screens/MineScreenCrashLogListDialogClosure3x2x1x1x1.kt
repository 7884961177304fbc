package com.renvotia.app.ui.screens

import com.renvotia.app.data.CrashLogEntry

internal class MineScreenCrashLogListDialogClosure3x2x1x1x1(
    private val onDetail: (CrashLogEntry) -> Unit,
    private val entry: CrashLogEntry
) : () -> Unit {
    override fun invoke() = onDetail(entry)
}
