package com.renvotia.app.ui.screens

object MineScreenCrashLogListDialogInvokeInlinedItemsDefaultClosure3x2x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
