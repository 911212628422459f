/*
 * Turns a list index into a key by applying the key function to the video-quote pair there.
 */
package com.mimelio.vistilla.ui.search

import com.mimelio.vistilla.data.Video

class KeyAtIndex(
    private val key: (Pair<Video, String>) -> Any,
    private val items: List<Pair<Video, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]

        return key(item)
    }
}
