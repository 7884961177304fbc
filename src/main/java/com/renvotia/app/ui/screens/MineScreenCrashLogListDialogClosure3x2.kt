package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.renvotia.app.data.CrashLogEntry

internal class MineScreenCrashLogListDialogClosure3x2(
    private val logs: List<CrashLogEntry>,
    private val onDetail: (CrashLogEntry) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val contentType = MineScreenCrashLogListDialogInvokeInlinedItemsDefaultClosure3x2x1
        // One item per crash log, without keys
        scope.items(
            count = logs.size,
            key = null,
            contentType = MineScreenCrashLogListDialogInvokeInlinedItemsDefaultClosure3x2x3(contentType, logs),
            itemContent = MineScreenCrashLogListDialogInvokeInlinedItemsDefaultClosure3x2x4(logs, onDetail)
        )
    }
}
