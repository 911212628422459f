package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.zoomPanGestures(
    zoomState: MutableFloatState,
    panState: MutableState<Offset>,
) {
    detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
        val newZoom = (zoomState.floatValue * zoom).coerceIn(1f, 5f)
        // Ratio actually applied after clamping. For example, a zoom of 4 pinched by 2 clamps to
        // 5, giving 1.25.
        val scaleFactor = newZoom / zoomState.floatValue
        val center = Offset(size.width / 2f, size.height / 2f)
        // Keep the point under the gesture centroid fixed while scaling, then apply the pan.
        val newPan =
            (panState.value * scaleFactor) +
                ((centroid - center) * (1 - scaleFactor)) +
                pan
        // The largest pan is half the extra size. At 2x on a 1000 px wide view, x stays within
        // ±500.
        val maxX = (size.width * (newZoom - 1)) / 2f
        val maxY = (size.height * (newZoom - 1)) / 2f
        // Snap back to 1x when a pinch out leaves it barely zoomed in; a slow pinch in grows from 1x.
        zoomState.floatValue =
            if (newZoom < 1.04f && zoom < 1f) {
                1f
            } else {
                newZoom
            }
        // Reads the stored zoom after the snap, so snapping to 1x also recenters the view.
        panState.value =
            if (zoomState.floatValue == 1f) {
                Offset.Zero
            } else {
                Offset(
                    x = newPan.x.coerceIn(-maxX, maxX),
                    y = newPan.y.coerceIn(-maxY, maxY),
                )
            }
    }
}
