package com.mimelio.vistilla.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * While mine[0] is still null, disposing removes nothing, since no coordinates were ever recorded.
 */
internal class TourSpotDisposable(
    private val mine: Array<LayoutCoordinates?>,
    private val tour: TourState,
    private val name: String,
) : DisposableEffectResult {
    // Unregister the spot only if it still points at this node's coordinates.
    override fun dispose() {
        if (mine[0] != null && tour.spots[name] === mine[0]) tour.spots.remove(name)
    }
}
