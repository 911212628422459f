package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoView

/**
 * Scrolls the spot into view only while it is the lit one.
 */
private suspend fun bringTourSpotIntoView(
    isMineSpot: Boolean,
    scrollRequester: BringIntoViewRequester,
) {
    // Suspends until the scroll completes; a spot that isn't lit returns at once.
    if (isMineSpot) scrollRequester.bringIntoView()
}
