/*
 * Draws the Recorded by me pill in a lazy row, selected only when the filter equals Filter.Mine;
 * tapping it selects Filter.Mine.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FilterRowMineItem(
  private val filter: Filter,
  private val select: (Filter) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

  @Composable
  override fun invoke(
    scope: LazyItemScope,
  ) {
    val selected = filter == Filter.Mine
    Pill(label = "Recorded by me", selected = selected, onClick = { select(Filter.Mine) })
  }
}
