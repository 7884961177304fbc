/*
 * Adapts a per-item content-type function into a per-index one over the given list.
 */
package com.renvotia.app.ui.screens

public class PlaylistItemsContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
