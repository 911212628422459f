/*
 * Starts a tour by scrolling the grid back to its first item with animation.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class TourStarter(private val grid: LazyGridState) {
    suspend fun start() {
        grid.animateScrollToItem(0)
    }
}
