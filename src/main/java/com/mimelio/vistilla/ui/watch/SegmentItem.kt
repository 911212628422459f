/*
 * Draws the row for one transcript index, comparing the index with now to pick highlighted or
 * plain colours. Its click handler is a SeekToSegment remembered per seek and segment. Tapping
 * passes segment.startMs to seek, and the handler is rebuilt only when seek or the segment
 * changes.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Segment
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.timecode

// One transcript segment row: its timecode and text, highlighted when it is the current
// segment. Tapping the row seeks to the segment's start.
internal class SegmentItem(
    private val items: List<Segment>,
    private val now: Int,
    private val seek: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val segment = items[index]
        // now is a list index, not a time: now = 3 highlights only index 3, and an out-of-range
        // value highlights no row.
        val isNow = index == now
        // clip precedes background so the fill gets rounded corners, and clickable precedes
        // padding so the padded area also takes taps.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (isNow) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                ).clickable(onClick = remember(seek, segment) { SeekToSegment(seek, segment) })
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 52 dp width lines up every row's text regardless of timecode length.
            Text(
                segment.startMs.timecode(),
                modifier = Modifier.width(52.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // The text colour matches the background: onPrimaryContainer on the highlight,
            // onSurface on transparent.
            Text(
                AnnotatedString(segment.text),
                style = MaterialTheme.typography.bodyMedium,
                color = if (isNow) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
        }
    }
}
