/*
 * Adapts a per-item key function into a per-index one over the list.
 */
package com.renvotia.app.ui.screens

public class PlaylistItemsKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
