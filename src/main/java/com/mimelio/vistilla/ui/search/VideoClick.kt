/*
 * Click action that calls openVideo with its video and a null Long.
 */
package com.mimelio.vistilla.ui.search

import com.mimelio.vistilla.data.Video

class VideoClick(
    private val openVideo: (Video, Long?) -> Unit,
    private val video: Video
) : () -> Unit {
    override fun invoke() = openVideo(video, null)
}
