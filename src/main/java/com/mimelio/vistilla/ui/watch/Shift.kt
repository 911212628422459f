package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableFloatState

class Shift {
    /**
     * Until reassigned, maps every input to zero, so nothing shifts.
     */
    var value: (Float) -> Float = { 0f }
}

/** Moves the header by [delta] within [-maxCollapse, 0] and returns the part used. */
internal fun shift(maxCollapse: Float, headerOffset: MutableFloatState, delta: Float): Float {
    val next = (headerOffset.floatValue + delta).coerceIn(-maxCollapse, 0f)
    val consumed = next - headerOffset.floatValue
    headerOffset.floatValue = next
    return consumed
}
