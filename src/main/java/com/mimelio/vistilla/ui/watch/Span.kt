package com.mimelio.vistilla.ui.watch

import androidx.compose.ui.graphics.Color
import com.mimelio.vistilla.data.Topic

/** A contiguous range on the timeline attributed to one topic. */
internal class Span(val topic: Topic, val start: Long, val end: Long, val tone: Color)
