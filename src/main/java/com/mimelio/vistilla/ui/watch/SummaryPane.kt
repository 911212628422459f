/*
 * Shows a video's summary as a lazy list, or a shimmer while it has not loaded. When the summary
 * is available, it shows the headline and body if they are not blank, then the highlights and
 * actions through points, then a topics map tied to the playback position. Otherwise aiStatus
 * explains why there is no text. Points that have a time become tappable and hand their
 * milliseconds to onSeek. Editors also get a button that sets the retry flag from againState.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Point
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.components.Shimmer
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.timecode

/**
 * The AI summary in the app's language: headline, body, highlights and actions (a timed point
 * plays from its moment) and the topics map. Editors can ask for it again.
 */
@Composable
fun SummaryPane(
    summary: Summary?,
    editable: Boolean,
    position: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    onRetry: () -> Unit,
) {
    // againState is called before the null check, so the flag and its effect stay in the
    // composition while the shimmer shows.
    val again = againState(onRetry)
    // Null means nothing has loaded yet; a loaded summary that is not available goes to aiStatus
    // below.
    if (summary == null) {
        Shimmer(Modifier.padding(18.dp).fillMaxWidth().height(160.dp))
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The language note shows even when the summary is not available, and LanguageNote draws
        // nothing for a blank note.
        if (summary.translation != null) item { LanguageNote(summary.translation) }
        if (summary.available) {
            // A blank headline or body adds no item at all, so no empty row takes up the 10 dp
            // spacing.
            if (summary.headline.isNotBlank()) item {
                Text(AnnotatedString(summary.headline), style = MaterialTheme.typography.titleLarge)
            }
            if (summary.bodyMd.isNotBlank()) item {
                Text(AnnotatedString(summary.bodyMd), style = MaterialTheme.typography.bodyMedium)
            }
            // points adds nothing, not even its label, when the list is empty.
            points("Highlights", summary.highlights, onSeek)
            points("Actions", summary.actions, onSeek)
            item { TopicsMap(summary.topics, durationMs, position, onSeek) }
        } else {
            // A status of "pending" shows the working text, "failed" shows the server's error or a
            // fallback, and any other status shows the absent text.
            aiStatus(summary.status, summary.error, "Writing the summary…", "No summary yet.")
        }
        // The button shows in both branches for editors; it only sets the flag, and againState's
        // effect then calls onRetry once.
        if (editable) item { with(AgainButtonItem(again)) { Content() } }
    }
}

/** A labelled list of points; one with a time shows it and plays from there when tapped. */
private fun LazyListScope.points(label: String, points: List<Point>, onSeek: (Long) -> Unit) {
    // Returning here also skips the section label.
    if (points.isEmpty()) return
    item { SectionLabel(label) }
    // Each point is its own lazy item without a key, so items are matched by their position.
    points.forEach { point ->
        item {
            // A null time leaves the row unclickable and puts a bullet in the time column; a time
            // of 245000 ms shows as "4:05".
            val at = point.timecodeMs
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .then(if (at != null) Modifier.clickable(onClick = SeekAction(onSeek, at)) else Modifier)
                    .padding(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The time column is fixed at 52 dp, so point texts line up whether a time or a
                // bullet shows.
                Text(
                    at?.let { timecode(it) } ?: "•",
                    modifier = Modifier.width(52.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(AnnotatedString(point.text), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
