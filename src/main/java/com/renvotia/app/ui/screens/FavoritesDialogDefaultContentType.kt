/*
 * Content-type function returning null for every item, so all favorites rows share one type.
 */
package com.renvotia.app.ui.screens

object FavoritesDialogDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
