/*
 * Turns a per-video key function into an index-based grid key by reading items[index].
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Video

class VideoKeyLookup(
    private val key: (Video) -> Any,
    private val items: List<Video>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
