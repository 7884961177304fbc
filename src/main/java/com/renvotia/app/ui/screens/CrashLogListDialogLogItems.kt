/*
 * Lazy-list builder for the crash-log dialog. It adds logs.size rows with a null content type,
 * each drawn by CrashLogListDialogLogItem, with clicks routed to onDetail.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.renvotia.app.data.CrashLogEntry

internal class CrashLogListDialogLogItems(
    private val logs: List<CrashLogEntry>,
    private val onDetail: (CrashLogEntry) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * With a null key, rows are identified by position, so list state follows indices rather than
     * entries when logs change.
     */
    override fun invoke(scope: LazyListScope) {
        // One item per crash log, without keys
        scope.items(
            count = logs.size,
            key = null,
            contentType = CrashLogListDialogItemsContentType(CrashLogListDialogDefaultContentType, logs),
            itemContent = CrashLogListDialogLogItem(logs, onDetail)
        )
    }
}
