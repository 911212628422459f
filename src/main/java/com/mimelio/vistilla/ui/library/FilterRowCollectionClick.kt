/*
 * Click handler that asks select to narrow the filter to its held collection.
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Collection

class FilterRowCollectionClick(
  private val select: (Filter) -> Unit,
  private val collection: Collection,
) : Function0<Unit> {

  override fun invoke() {
    select(Filter.In(collection))
  }
}
