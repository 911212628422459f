/*
 * Content-type function for video-quote pairs that returns null for every pair.
 */
package com.mimelio.vistilla.ui.search

import com.mimelio.vistilla.data.Video

object DefaultVideoContentType : (Pair<Video, String>) -> Any? {
    override fun invoke(item: Pair<Video, String>) = null
}
