/*
 * Adapts a per-item content-type function to the index-based form lazy lists take, by looking up
 * items[index].
 */
package com.renvotia.app.ui.screens

class CrashLogListDialogItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
