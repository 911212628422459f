package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.timecode
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/** Lets the user keep a part of the video between a start and an end time and cut away the rest. */
@Composable
private fun CutDialog(
    durationMs: Long,
    positionMs: () -> Long,
    show: (Long) -> Unit,
    onDismiss: () -> Unit,
    onCut: (Long, Long) -> Unit,
) {
    // Kept at least 1 so x() never divides by zero and the sliders never get the empty range
    // 0f..0f.
    val total: Float = durationMs.coerceAtLeast(1L).toFloat()
    // Remembered without a key, so the range starts as the whole video and a new durationMs while
    // open does not reset it.
    val range = remember { mutableStateOf(0f..total) }
    // Nothing here sets busy back to false, so after one confirm the button stays disabled and
    // shows a spinner.
    val busy = remember { mutableStateOf(false) }
    // Only a cut of more than a quarter second at either end counts as a change.
    val changed = range.value.start > 250f || range.value.endInclusive < total - 250f
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = remember(onCut) {
                    {
                        busy.value = true
                        // Fractional milliseconds are dropped: 1,500.7 becomes 1,500.
                        onCut(range.value.start.toLong(), range.value.endInclusive.toLong())
                    }
                },
                enabled = changed && !busy.value,
            ) {
                CutConfirmLabel(changed, busy)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Cut video") },
        text = {
            val step = 1000f
            Column {
                // Kept length in milliseconds, e.g. 10,000..70,000 gives 60,000.
                val kept = timecode((range.value.endInclusive - range.value.start).toLong())
                Text(
                    if (changed) {
                        "Keeping " + timecode(range.value.start.toLong()) + " to " +
                            timecode(range.value.endInclusive.toLong()) + " (" + kept + ")"
                    } else {
                        "Drag either end to cut the start or the end. Keeping all " + kept + "."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Forced left-to-right so time runs left to right in every locale, keeping the
                // drawn track offsets in line with the sliders.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    CutSlider(total, show, range, step)
                }
                // Each end stays at least a step away from the other.
                val setStart: (Float) -> Unit = remember(show) {
                    { v ->
                        val c = v.coerceIn(0f, range.value.endInclusive - step)
                        range.value = c..range.value.endInclusive
                        show(c.toLong())
                    }
                }
                // Keyed on total as well, since the clamp reads it.
                val setEnd: (Float) -> Unit = remember(total, show) {
                    { v ->
                        val c = v.coerceIn(range.value.start + step, total)
                        range.value = range.value.start..c
                        show(c.toLong())
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The flag is true for videos of at least an hour (3,600,000 ms).
                    CutTimeField("Start", range.value.start, total >= 3.6E6f, setStart, Modifier.width(104.dp))
                    // positionMs is read at click time, and the value still goes through
                    // setStart's clamp.
                    OutlinedButton(onClick = remember(setStart, positionMs) { { setStart(positionMs().toFloat()) } }) {
                        Text("Use current")
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CutTimeField("End", range.value.endInclusive, total >= 3.6E6f, setEnd, Modifier.width(104.dp))
                    OutlinedButton(onClick = remember(setEnd, positionMs) { { setEnd(positionMs().toFloat()) } }) {
                        Text("Use current")
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "The parts outside what you keep are deleted for good. Comments on them stay, without their moment.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        shape = RoundedCornerShape(28.dp),
    )
}

@Composable
private fun CutConfirmLabel(changed: Boolean, busy: MutableState<Boolean>) {
    if (busy.value) {
        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(Icons.Default.ContentCut, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(if (changed) "Cut" else "Cut to keep")
        }
    }
}

/** A two-thumb range slider over 0..total whose ends stay at least a step apart. */
@Composable
private fun CutSlider(total: Float, show: (Long) -> Unit, range: MutableState<ClosedFloatingPointRange<Float>>, step: Float) {
    // Shared height of both track bars.
    val track = 5.dp
    // Move whichever thumb is nearer a position on the track, snapped to the step.
    fun nudge(f: Float) {
        // Snaps to whole steps, rounding half up: 12,499 ms gives 12,000 and 12,500 gives 13,000.
        val v = (f / step).roundToInt() * step
        // On a tie the start thumb is the one that moves.
        if ((v - range.value.start).absoluteValue <= (range.value.endInclusive - v).absoluteValue) {
            // Same clamp as setStart, so dragging and typing keep the same gap between the ends.
            val c = v.coerceIn(0f, range.value.endInclusive - step)
            range.value = c..range.value.endInclusive; show(c.toLong())
        } else {
            // Same clamp as setEnd; the end may land on total even when total is not a multiple of
            // step.
            val c = v.coerceIn(range.value.start + step, total)
            range.value = range.value.start..c; show(c.toLong())
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth().height(28.dp)) {
        val w = maxWidth
        // Maps a time to a track position: with w = 300.dp and total = 60,000, 15,000 ms lands at
        // 75.dp.
        fun x(v: Float) = w * (v / total)
        // The inactive track away from the selection, and the primary range between the thumbs.
        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(track).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest))
        // Starts at the start thumb and is as wide as the kept span.
        Box(Modifier.align(Alignment.CenterStart).offset(x = x(range.value.start)).width(x(range.value.endInclusive - range.value.start)).height(track).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
        // Two transparent sliders take the drags; each moves whichever end is nearer.
        Slider(
            value = range.value.endInclusive,
            onValueChange = { nudge(it) },
            valueRange = 0f..total,
            modifier = Modifier.fillMaxWidth().height(28.dp),
            colors = SliderDefaults.colors(
                thumbColor = Color.Transparent,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent
            ),
            interactionSource = remember { MutableInteractionSource() },
            thumb = {
                Box(Modifier.size(20.dp).align(Alignment.CenterStart).offset(x = x(range.value.endInclusive) - 10.dp).shadow(2.dp, CircleShape).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
        )

        Slider(
            value = range.value.start,
            onValueChange = { nudge(it) },
            valueRange = 0f..total,
            modifier = Modifier.fillMaxWidth().height(28.dp),
            colors = SliderDefaults.colors(
                thumbColor = Color.Transparent,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent
            ),
            thumb = {
                Box(Modifier.size(20.dp).align(Alignment.CenterStart).offset(x = x(range.value.start) - 10.dp).shadow(2.dp, CircleShape).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
        )
    }
}
