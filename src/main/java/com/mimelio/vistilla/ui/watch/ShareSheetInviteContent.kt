/*
 * Draws the invite part of the share sheet: a free-text email field, a button that parses it and
 * hands the addresses to sendShareInvites on the given scope, and a log of active recipients with
 * their view counts. All state lives in MutableState holders owned by the caller. As a result, the
 * button, sendShareInvites and the recipient log all read and write the same emails, busy, note
 * and shares values.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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

/** Invite-by-email section: the pending-invite field and per-recipient view log. */
@Composable
internal fun ColumnScope.shareSheetInviteContent(
    api: Api,
    videoId: String,
    scope: CoroutineScope,
    emails: MutableState<String>,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    shares: MutableState<List<Share>?>,
) {
    Text("Invite by email", style = MaterialTheme.typography.titleMedium)
    Text(
        "Each person gets their own link, so Insights shows who watched.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(10.dp))
    // The field writes straight into emails, which sendShareInvites empties after a successful
    // send.
    OutlinedTextField(
        value = emails.value,
        onValueChange = { emails.value = it },
        placeholder = { Text("names@example.com") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    )
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = {
            val list = emails.value.split(',', ' ', ';', '\n')
                .map { it.trim() }.filter { it.contains('@') }
            if (list.isNotEmpty()) {
                // Set before launching so the button is disabled on the next recomposition;
                // sendShareInvites resets it after reloading shares.
                busy.value = true
                scope.launch {
                    sendShareInvites(api, videoId, list, emails, note, shares, busy)
                }
            }
        },
        enabled = !busy.value,
        shape = RoundedCornerShape(16.dp),
    ) { Text("Send invitations") }

    // Recipients and how often each opened their link.
    shares.value?.filter { it.recipientEmail != null && it.revokedAt == null }
        ?.forEach { share ->
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // Only shares with an email and no revocation reach this row, which is why
            // recipientEmail!! cannot fail; a null shares value draws no rows.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    share.recipientEmail!!,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A viewCount of zero or less reads as not opened, while 3 shows "Watched 3×".
                Text(
                    if (share.viewCount > 0) "Watched ${share.viewCount}×" else "Not opened yet",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
}
