package com.renvotia.app.ui.screens

/** 播放队列各行的 contentType（默认：无）。 */
internal class PlayerScreenPlayerScreenInvokeInlinedItemsIndexedDefaultClosure13x1x3x2x2(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
