package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.timecode
import kotlin.math.roundToInt

/* ── Cut ruler ────────────────────────────────────────────────────────── */

/** Elapsed-time row: height equals a row of labels, the sparse labels
 *  pinned to their times. */
@Composable
private fun CutRuler(durationMs: Float) {
    val sec = durationMs / 1000f
    // Lengths over 8 h fall back to 7200 s and then get more than four steps.
    val niceIntervals = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200)
    // Smallest interval giving at most four steps over the length; labels center on
    // their mark and are clamped inside the row.
    val interval = niceIntervals.firstOrNull { sec / it <= 4f } ?: 7200
    val marks = buildList {
        var t = 0f
        // Stops short of 0.6 interval before the end so the last regular label does not crowd the
        // end label. For 50 s at interval 15 the marks are 0, 15, 30, 50, because 45 is not below
        // 41.
        while (t < sec - interval * 0.6f) { add(t); t += interval }
        add(sec)            // anchor the end time on the far edge
    }
    Layout(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
        content = {
            marks.forEach { t ->
                Text(
                    timecode((t * 1000).toLong()),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        measurePolicy = remember(marks, sec) {
            // The policy reads marks and sec, so it is rebuilt when either changes.
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
                val width = constraints.maxWidth
                val height = placeables.maxOfOrNull { it.height } ?: 0
                layout(width, height) {
                    placeables.forEachIndexed { i, placeable ->
                        val target = ((marks[i] / sec) * width).roundToInt() - placeable.width / 2
                        // coerceAtLeast(0) keeps the upper bound from going below zero when a
                        // label is wider than the row. coerceIn would throw on such an empty
                        // range.
                        val x = target.coerceIn(0, (width - placeable.width).coerceAtLeast(0))
                        placeable.place(x, 0)
                    }
                }
            }
        },
    )
}
