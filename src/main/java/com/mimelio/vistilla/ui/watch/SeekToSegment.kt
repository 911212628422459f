package com.mimelio.vistilla.ui.watch

import com.mimelio.vistilla.data.Segment

// Seeks playback to the segment's start.
internal class SeekToSegment(private val seek: (Long) -> Unit, private val segment: Segment) : () -> Unit {
    /**
     * Used as a click handler; each tap seeks to startMs.
     */
    override fun invoke() {
        seek(segment.startMs)
    }
}
