/*
 * Turns a list index into a content type by passing the video-quote pair stored there to the given
 * function.
 */
package com.mimelio.vistilla.ui.search

import com.mimelio.vistilla.data.Video

class ContentTypeAtIndex(
    private val contentType: (Pair<Video, String>) -> Any?,
    private val items: List<Pair<Video, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]

        return contentType(item)
    }
}
