package com.renvotia.app.ui.screens

internal object PlaylistItemsDefaultKey : Function1<Any?, Nothing?> {
  public override fun invoke(it: Any?): Nothing? = null
}
