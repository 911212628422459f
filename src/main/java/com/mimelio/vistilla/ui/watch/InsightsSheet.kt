/*
 * Loads a video's analytics once for each videoId and shows them in a modal bottom sheet. The
 * sheet has three states: the error message, a shimmer placeholder while loading, or the figures
 * followed by the comment heatmap and recent viewers sections.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Analytics
import com.mimelio.vistilla.ui.components.Shimmer
import com.mimelio.vistilla.ui.i18n.Text

/** The owner's insights: views, completions, where people commented and who watched. */
@Composable
fun InsightsSheet(videoId: String, onDismiss: () -> Unit) {
    val analytics = remember { mutableStateOf<Analytics?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The load restarts only when videoId changes. A failure without a message falls back to the
    // fixed text.
    LaunchedEffect(videoId) {
        runCatching { VistillaApp.instance.api.analytics(videoId) }
            .onSuccess { analytics.value = it }
            .onFailure { error.value = it.message ?: "Insights could not be loaded." }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The sheet's content scrolls, so long heatmap or viewer sections stay reachable; the
        // padding sits inside the scroll, so the bottom 28 dp scrolls with it.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            Text("Insights", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            val a = analytics.value
            val failed = error.value
            // The error is checked first, so a failed load replaces the shimmer rather than
            // leaving it spinning.
            if (failed != null) {
                Text(failed, color = MaterialTheme.colorScheme.error)
            } else if (a == null) {
                Shimmer(Modifier.fillMaxWidth().height(120.dp))
            } else {
                // Both figures take weight 1, so views and completions split the row's width
                // evenly.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Figure(a.views.toString(), "Views")
                    Figure(a.completions.toString(), "Completions")
                }
                Spacer(Modifier.height(22.dp))
                CommentHeatmapSection(a)
                Spacer(Modifier.height(22.dp))
                RecentViewersSection(a)
            }
        }
    }
}

/** One count with its label under it. */
@Composable
private fun RowScope.Figure(value: String, label: String) {
    Column(Modifier.weight(1f)) {
        Text(value, style = MaterialTheme.typography.headlineMedium)
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
