package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Storage
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.sizeText

/** How much room the workspace's recordings take, and how much of its quota that is. */
@Composable
fun StorageCard(storage: Storage, modifier: Modifier = Modifier) {
    GlassCard(modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionLabel("Storage")
            val quota = storage.quotaBytes
            // Without a quota only the size used is shown.
            Text(
                if (quota != null) "${sizeText(storage.workspaceBytes)} / ${sizeText(quota)}" else sizeText(storage.workspaceBytes),
                style = MaterialTheme.typography.titleMedium,
            )
            if (quota != null && quota > 0) {
                LinearProgressIndicator(
                    progress = { (storage.workspaceBytes.toFloat() / quota).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Text(
                "${storage.workspaceVideos} recordings",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
