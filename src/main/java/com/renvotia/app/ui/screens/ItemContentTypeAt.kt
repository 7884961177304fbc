/*
 * Resolves an index to its list item and returns contentType applied to it.
 */
package com.renvotia.app.ui.screens

/** 从 [items] 懒列表中生成 contentType 的闭包。 */
class ItemContentTypeAt (private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
