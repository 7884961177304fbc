/*
 * Copy handler for the crash-log detail dialog. It puts the entry's full content on the Compose
 * clipboard as an AnnotatedString, then shows a short toast through the given context.
 */
package com.renvotia.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.renvotia.app.data.CrashLogEntry

internal class CrashLogDetailDialogCopyLogClick(
    private val clipboardManager: ClipboardManager,
    private val entry: CrashLogEntry,
    private val context: Context
) : () -> Unit {
    override fun invoke() = with(clipboardManager) {
        setText(AnnotatedString(entry.content))
        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }
}
