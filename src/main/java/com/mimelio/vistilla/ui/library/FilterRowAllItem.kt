/*
 * Draws the All pill in a lazy row, selected when the current filter equals Filter.All; tapping it
 * passes Filter.All to select.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FilterRowAllItem(
  private val filter: Filter,
  private val select: (Filter) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

  @Composable
  override fun invoke(
    scope: LazyItemScope,
  ) {
    val selected = filter == Filter.All
    Pill(label = "All", selected = selected, onClick = { select(Filter.All) })
  }
}
