/*
 * Draws a lazy-row pill for the collection at an index, labelled with its name and video count.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mimelio.vistilla.data.Collection

/**
 * For the user-created collections.
 */
class FilterRowCollectionItem(
  private val items: List<Any?>,
  private val filter: Filter,
  private val select: (Filter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The item at index must be a Collection, else the cast throws.
    val c = items[index] as Collection
    // Remembering keeps one click object until select or the collection changes.
    Pill(
      label = "${c.name} · ${c.videoCount}",
      selected = (filter as? Filter.In)?.collection?.id == c.id,
      onClick = remember(select, c) { FilterRowCollectionClick(select, c) },
    )
  }
}
