/*
 * Forwards each log message to the view model's addLxLog.
 */
package com.renvotia.app.viewmodel

/** 日志回调（桥接到 addLxLog） */
internal class LxLogSink(
    private val viewModel: MusicViewModel
) : (String) -> Unit {
    override fun invoke(msg: String) {
        viewModel.addLxLog(msg)
    }
}
