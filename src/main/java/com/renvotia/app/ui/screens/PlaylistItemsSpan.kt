/*
 * Adapts a per-item span function to the per-index shape a lazy grid expects, by looking up each
 * item.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class PlaylistItemsSpan(
  private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
  private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * Scope passes through unchanged.
   */
  public override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, items[index])
}
