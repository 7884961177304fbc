package com.renvotia.app.ui.screens

object MineScreenMineScreenInvokeInlinedItemsDefaultClosure27x1x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
