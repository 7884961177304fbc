package com.renvotia.app.ui.screens

class MineScreenCrashLogListDialogInvokeInlinedItemsDefaultClosure3x2x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
