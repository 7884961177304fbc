/*
 * Turns a request for the key at an index into the key function's result for the item at that
 * index.
 */
package com.renvotia.app.ui.screens

class SearchScreenItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
