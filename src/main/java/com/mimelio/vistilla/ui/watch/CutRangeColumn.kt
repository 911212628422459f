/*
 * Renders a trim editor: a range slider over 0..total whose selection lives in the caller's state,
 * with time readouts above and a ruler below. Accepted drags write back to that state and pass the
 * moved handle to show.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.RangeSlider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.util.timecode

@Composable private fun CutRangeColumn(
    total: Float,
    show: (Long) -> Unit,
    state: MutableState<ClosedFloatingPointRange<Float>>,
    minKeep: Float,
) {
    var range by state
    Column {
        Spacer(Modifier.height(12.dp))
        // Positions are passed as fractions of total. For example, a start of 30000 out of 120000
        // gives 0.25. Timecodes truncate the values to Long.
        CutTimes(range.start / total, range.endInclusive / total, timecode(range.start.toLong()), timecode(range.endInclusive.toLong()))
        // If both handles change in one move, the start handle is the one shown.
        RangeSlider(
            value = range,
            onValueChange = { new ->
                // Ignore moves that would leave less than minKeep; otherwise seek to the handle that moved.
                if (new.endInclusive - new.start < minKeep) return@RangeSlider
                val focus = if (new.start != range.start) new.start else new.endInclusive
                range = new
                show(focus.toLong())
            },
            valueRange = 0f..total,
        )
        CutRuler(total)
    }
}
