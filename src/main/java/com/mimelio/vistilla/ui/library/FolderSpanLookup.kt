/*
 * Adapts a per-folder span function to the grid's index-based span callback. It passes the span
 * scope through with the folder at that index; an out-of-range index throws.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.mimelio.vistilla.data.Collection

class FolderSpanLookup(
    private val span: (LazyGridItemSpanScope, Collection) -> GridItemSpan,
    private val items: List<Collection>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
