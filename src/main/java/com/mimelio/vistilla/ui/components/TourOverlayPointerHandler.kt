package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler that swallows every tap on the overlay.
 */
internal object TourOverlayPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty callback still consumes each tap, so nothing under the overlay receives it.
        detectTapGestures { /* consume the tap */ }
    }
}
