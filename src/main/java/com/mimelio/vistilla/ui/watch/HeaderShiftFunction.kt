/*
 * Adapts shift, with a fixed maxCollapse and headerOffset, into a (Float) -> Float function.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableFloatState

private class HeaderShiftFunction(
    private val maxCollapse: Float,
    private val headerOffset: MutableFloatState,
) : (Float) -> Float {
    override fun invoke(cur: Float): Float = shift(maxCollapse, headerOffset, cur)
}
