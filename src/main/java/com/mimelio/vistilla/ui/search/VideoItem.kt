/*
 * Draws the video-quote pair at a lazy-list index as a VideoRow and passes it the current search
 * term with surrounding whitespace trimmed.
 */
package com.mimelio.vistilla.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mimelio.vistilla.data.Video

class VideoItem(
    private val items: List<Pair<Video, String>>,
    private val openVideo: (Video, Long?) -> Unit,
    private val term: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val (
            video: Video,
            quote: String
        ) = items[index]

        VideoRow(
            video,
            quote,
            term.value.trim(),
            remember(openVideo, video) { VideoClick(openVideo, video) }
        )
    }
}
