package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Upload
import com.mimelio.vistilla.service.UploadService
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.i18n.Text

/**
 * Sends a failed upload again, with its progress notification. A running upload is left as it
 * is; for it this only makes sure the notification shows.
 */
internal class UploadAction(private val app: VistillaApp, private val upload: Upload) : () -> Unit {
    override fun invoke() {
        app.uploads.retry(upload.key)
        UploadService.ensure(app)
    }
}

/** Drops an upload from the list. */
internal class UploadSecondaryAction(private val app: VistillaApp, private val upload: Upload) : () -> Unit {
    override fun invoke() { app.uploads.dismiss(upload.key) }
}

/** A failed upload, with its error, a retry and a dismiss. */
@Composable
internal fun UploadCard(upload: Upload, retry: () -> Unit, dismiss: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), padding = 14.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Column(Modifier.weight(1f)) {
                Text(AnnotatedString(upload.title), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    upload.error ?: "The upload failed.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = retry) { Text("Try again") }
            IconButton(onClick = dismiss) { Icon(Icons.Rounded.Close, contentDescription = "Dismiss") }
        }
    }
}
