/*
 * Adapts a per-video span function to the grid's index-based span callback. It passes the span
 * scope through with the video at that index; an out-of-range index throws.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.mimelio.vistilla.data.Video

class VideoSpanLookup(
    private val span: (LazyGridItemSpanScope, Video) -> GridItemSpan,
    private val items: List<Video>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
