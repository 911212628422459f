/*
 * Adapts a per-video content-type function into an index-based one by reading the video at that
 * index.
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Video

class VideoContentTypeLookup(
    private val contentType: (Video) -> Any?,
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
