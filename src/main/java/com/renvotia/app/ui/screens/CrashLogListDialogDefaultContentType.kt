/*
 * Content-type function that returns null for any item, so every crash-log row shares one type.
 */
package com.renvotia.app.ui.screens

object CrashLogListDialogDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
