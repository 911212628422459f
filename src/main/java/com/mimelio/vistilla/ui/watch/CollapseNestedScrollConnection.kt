package com.mimelio.vistilla.ui.watch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Feeds vertical scroll into the shift: upward scroll before the child
 * consumes it, downward scroll after the child is done.
 */
internal class CollapseNestedScrollConnection(
	private val shiftRef: Shift,
) : NestedScrollConnection {
	override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
		val y = available.y
		if (y < 0f) {
			// Negative y is upward scroll. The shift takes it before the child, and whatever
			// amount it returns is reported as consumed.
			return Offset(0f, shiftRef.value(y))
		}
		return Offset.Zero
	}

	override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
		val y = available.y
		if (y > 0f) {
			// Only downward scroll left over after the child is done reaches the shift.
			return Offset(0f, shiftRef.value(y))
		}
		return Offset.Zero
	}
}
