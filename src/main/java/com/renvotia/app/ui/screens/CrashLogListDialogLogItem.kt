/*
 * Produces the itemContent lambda that CrashLogListDialogLogItems gives to the lazy list. The
 * lambda reads logs[index], so the item count must equal logs.size. Each row gets its own click
 * object bound to its entry, which passes that entry to onDetail.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotia.app.data.CrashLogEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃日志列表的一项：时间 + 首行摘要，点击查看详情。
 * A function returning a composable lambda (a class implementing a composable function type gets no runtime bridge).
 */
internal fun CrashLogListDialogLogItem(
    logs: List<CrashLogEntry>,
    onDetail: (CrashLogEntry) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = logs[index]
    Column(Modifier.fillMaxWidth().clickable(onClick = CrashLogListDialogOpenDetailClick(onDetail, entry)).padding(vertical = 8.dp)) {
        // A new SimpleDateFormat in the default locale is built for each row. entry.time is passed
        // to Date, which takes epoch milliseconds.
        Text(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(entry.time)), style = MaterialTheme.typography.labelMedium)
        // Only the first line of the content is shown, capped at two lines. Empty content yields
        // one empty line, so the summary is blank.
        Text(entry.content.lineSequence().firstOrNull().orEmpty(), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}
