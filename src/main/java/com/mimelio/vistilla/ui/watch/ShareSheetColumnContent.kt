/*
 * Renders the body of a video's share sheet: a public-link row with a switch and, when a public
 * share exists, its URL with copy and share buttons. The caller owns all state through
 * MutableState holders: shares must be loaded before the switch works, busy blocks overlapping
 * toggles, and note receives a short status message. Toggling hands the work to shareToggle on the
 * caller's coroutine scope. The copy and share actions both read the URL from the same publicShare
 * that drives the switch.
 */
package com.mimelio.vistilla.ui.watch

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Share
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * publicShare is the single source for the switch position, the subtitle and whether the link
 * block appears, so these three always agree within one composition.
 */
@Composable
internal fun ColumnScope.ShareSheetContent(
    publicShare: Share?,
    scope: CoroutineScope,
    api: Api,
    videoId: String,
    shares: MutableState<List<Share>?>,
    busy: MutableState<Boolean>,
    context: Context,
    title: String,
    note: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Link, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("Public link", style = MaterialTheme.typography.titleMedium)
            // A null publicShare selects the invite-only message; otherwise the share's view count
            // is shown inline.
            Text(
                publicShare?.let { "Anyone with the link can watch · ${it.viewCount} views" }
                    ?: "Only the people you invite can watch.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch stays disabled until shares is non-null and while busy is true.
        Switch(
            checked = publicShare != null,
            enabled = shares.value != null && !busy.value,
            onCheckedChange = { enabled ->
                busy.value = true
                scope.launch {
                    shareToggle(enabled, api, videoId, publicShare, shares, busy)
                }
            },
        )
    }
    // This block exists only while a public share is present.
    publicShare?.let { current ->
        Spacer(Modifier.height(12.dp))
        Text(current.url, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText("Vistilla link", current.url))
                    note.value = "Link copied"
                },
                shape = RoundedCornerShape(16.dp),
            ) { Text("Copy link") }
            Button(
                onClick = {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$title\n${current.url}"), "Share the video"))
                },
                shape = RoundedCornerShape(16.dp),
            ) { Text("Share…") }
        }
    }
}
