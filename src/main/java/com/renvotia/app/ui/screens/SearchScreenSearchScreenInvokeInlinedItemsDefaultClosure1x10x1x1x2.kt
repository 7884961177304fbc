package com.renvotia.app.ui.screens

class SearchScreenSearchScreenInvokeInlinedItemsDefaultClosure1x10x1x1x2(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
