/*
 * Holds the state that startTour needs and exposes it as a no-argument () -> Unit callback.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.VideoDetail
import com.mimelio.vistilla.ui.components.TourState

// Bound reference to WatchScreen's startTour.
internal class StartTourCallback(
    private val tour: TourState,
    private val detail: MutableState<VideoDetail?>,
    private val headerOffset: MutableFloatState,
    private val tab: MutableState<Int>,
    private val chapters: MutableState<List<Chapter>>,
) : () -> Unit {
    override fun invoke() {
        // Each call forwards the same held state objects, so startTour sees their current values.
        startTour(tour, detail, headerOffset, tab, chapters)
    }
}
