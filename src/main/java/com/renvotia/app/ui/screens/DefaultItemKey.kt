/*
 * Maps every item, whatever its value, to a null key.
 */
package com.renvotia.app.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
