package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import com.mimelio.vistilla.ui.i18n.Text
import kotlin.math.max
import kotlin.math.roundToInt

/** True if the error, or any of its causes, is an HTTP 429 response. */
internal fun storeResting(error: PlaybackException): Boolean {
    var cause: Throwable? = error
    // The 429 is found even when wrapped; the loop ends at the first null cause.
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException && cause.responseCode == 429) {
            return true
        }
        cause = cause.cause
    }
    return false
}

/** Epoch millis of the next midnight in UTC. */
internal fun nextUtcMidnight(): Long {
    val day = 86_400_000L
    val now = System.currentTimeMillis()
    // now % day is the time since the last UTC midnight, so an exact midnight gives the following
    // one. Example: now = 90_000_000 gives 172_800_000.
    return now - (now % day) + day
}

/**
 * A filled tonal icon button with a one-line label under it; [isError] switches both to the
 * error colours. Tapping the button runs [onClick].
 */
@Composable
internal fun OwnerAction(icon: ImageVector, label: String, isError: Boolean = false, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        val colors = if (isError) {
            IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            )
        } else {
            IconButtonDefaults.filledTonalIconButtonColors()
        }
        FilledTonalIconButton(onClick = onClick, colors = colors) {
            Icon(imageVector = icon, contentDescription = label)
        }
        Text(
            text = label,
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Rounded translucent surface background with a faint primary-coloured border. */
@Composable
internal fun Modifier.glassPill(): Modifier {
    val scheme = MaterialTheme.colorScheme
    return this
        .clip(RoundedCornerShape(50))
        .background(scheme.surface.copy(alpha = 0.60f))
        .border(1.dp, scheme.primary.copy(alpha = 0.22f), RoundedCornerShape(50))
}

/**
 * Places the start and end labels horizontally at [startFrac] and [endFrac] of the width, each
 * centred on its position and kept inside the bounds, then pushed apart around their midpoint
 * when they would overlap.
 */
@Composable
internal fun CutTimes(startFrac: Float, endFrac: Float, startLabel: String, endLabel: String) {
    Layout(
        content = { Text(startLabel); Text(endLabel) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
    ) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
        val start = placeables[0]
        val end = placeables[1]

        val w = constraints.maxWidth
        val thumbStart = (startFrac * w).roundToInt()
        val thumbEnd = (endFrac * w).roundToInt()

        // coerceAtLeast(0) keeps the range valid when a label is wider than w; such a label is
        // placed at 0.
        var startX = (thumbStart - start.width / 2).coerceIn(0, (w - start.width).coerceAtLeast(0))
        var endX = (thumbEnd - end.width / 2).coerceIn(0, (w - end.width).coerceAtLeast(0))

        val gap = 4
        // Example: w=200, both labels 40 wide, fracs 0.5 and 0.55 give startX=80 and endX=90,
        // which overlap. mid=105 then moves them to 63 and 107.
        if (startX + start.width + gap > endX) {
            // The upper bound is raised to the lower so coerceIn never gets an empty range. When
            // the labels cannot both fit, startX ends at 0 and the end label may run past w.
            val mid = ((thumbStart + thumbEnd) / 2).coerceIn(start.width + gap / 2, (w - end.width - gap / 2).coerceAtLeast(start.width + gap / 2))
            startX = mid - gap / 2 - start.width
            endX = mid + gap / 2
        }

        layout(w, max(start.height, end.height)) {
            start.place(startX, 0)
            end.place(endX, 0)
        }
    }
}
