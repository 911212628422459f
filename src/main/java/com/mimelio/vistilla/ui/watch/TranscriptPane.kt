package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Transcript
import com.mimelio.vistilla.ui.components.Shimmer
import com.mimelio.vistilla.ui.i18n.Text

/** Labels shared by the transcript and summary panes. */
internal object Strings {
    const val again = "Ask again"
}

/**
 * What was said, line by line in the app's language: the current line is highlighted and a tap
 * plays from it. Editors can ask for it again.
 */
@Composable
fun TranscriptPane(
    transcript: Transcript?,
    position: Long,
    editable: Boolean,
    onSeek: (Long) -> Unit,
    onRetry: () -> Unit,
) {
    val again = againState(onRetry)
    if (transcript == null) {
        Shimmer(Modifier.padding(18.dp).fillMaxWidth().height(120.dp))
        return
    }
    val segments = transcript.segments
    // Segments are half-open, so a position on a boundary belongs to the later line.
    val now = segments.indexOfFirst { position >= it.startMs && position < it.endMs }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        if (transcript.translation != null) item { with(TranslationNoteItem(transcript)) { Content() } }
        if (transcript.available && segments.isNotEmpty()) {
            items(
                segments.size,
                key = ItemKeyLambda({ index, segment -> "$index:${segment.startMs}" }, segments),
                contentType = ItemContentTypeLambda(segments),
            ) { index -> with(SegmentItem(segments, now, onSeek)) { Content(index) } }
        } else {
            aiStatus(transcript.status, transcript.error, "Writing the transcript…", "No transcript yet.")
        }
        if (editable) item { with(AgainButtonItem(again)) { Content() } }
    }
}

/** The flag the Again button sets; setting it runs [onRetry] once and clears it. */
@Composable
internal fun againState(onRetry: () -> Unit): MutableState<Boolean> {
    val again = remember { mutableStateOf(false) }
    LaunchedEffect(again.value) {
        if (again.value) {
            again.value = false
            onRetry()
        }
    }
    return again
}

/** The line shown while the AI text is not there: being made, failed, or never asked for. */
internal fun LazyListScope.aiStatus(status: String, error: String?, working: String, absent: String) {
    item {
        Text(
            when (status) {
                "pending" -> working
                "failed" -> error ?: "It could not be made."
                else -> absent
            },
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The server's note on the language of an AI text, such as a translation; nothing when there is none. */
@Composable
fun LanguageNote(note: String?) {
    if (note.isNullOrBlank()) return
    Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Translate, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(6.dp))
        Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}
