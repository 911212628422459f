/*
 * Adapts a per-upload span function to the grid's (scope, index) signature by resolving each index
 * against the captured items list.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mimelio.vistilla.data.Upload

class ItemSpan(
    private val span: (LazyGridItemSpanScope, Upload) -> GridItemSpan,
    private val items: List<Upload>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is forwarded unchanged, so the span function can still read the grid's
        // line-span values.
        return span(scope, items[index])
    }
}
