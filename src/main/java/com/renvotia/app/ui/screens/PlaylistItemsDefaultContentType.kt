/*
 * Default content-type function that returns null for any item it receives.
 */
package com.renvotia.app.ui.screens

internal object PlaylistItemsDefaultContentType : Function1<Any?, Nothing?> {
  public override fun invoke(it: Any?): Nothing? = null
}
