/*
 * Renders a team's invite section inside the caller's Column: an email field with a send button,
 * an optional status note, and the list of pending invites with copy and revoke actions. All state
 * lives in MutableState holders passed in by the caller, so this composable reads them while
 * drawing and writes them only from click handlers. Sending trims the typed address, turns sending
 * on, and hands the work to InviteSender in the given coroutine scope. Copying puts an invite's
 * URL on the clipboard and sets the note. Revoking only stores an Ask whose action calls
 * revokeInviteAndReload.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Invite
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.InviteCardContent(
    scope: CoroutineScope,
    api: Api,
    team: Team,
    clipboard: ClipboardManager,
    invites: MutableState<List<Invite>?>,
    email: MutableState<String>,
    sending: MutableState<Boolean>,
    note: MutableState<String?>,
    asking: MutableState<Ask?>
) {
    SectionLabel("Invite someone")
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the field take whatever width is left after the 8dp spacer and the 52dp
        // button.
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            placeholder = { Text("someone@example.com", maxLines = 1) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        Spacer(Modifier.width(8.dp))
        // A blank or whitespace-only address does nothing. The sending check also rejects a second
        // tap that arrives before recomposition has disabled the button.
        FilledIconButton(
            onClick = {
                val v = email.value.trim()
                if (v.isNotEmpty() && !sending.value) {
                    // This is set synchronously before launch, so the guard above rejects taps
                    // from this moment on. InviteSender gets the same sending state, along with
                    // email, note and invites.
                    sending.value = true
                    scope.launch {
                        InviteSender(api, team, v, clipboard, email, note, invites, sending).send()
                    }
                }
            },
            enabled = !sending.value,
            modifier = Modifier.size(52.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Icon(Icons.AutoMirrored.Outlined.Send, "Send invite")
        }
    }
    Text(
        text = "They join as a member.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp)
    )
    // A null note hides this line. The copy button below sets it to "Link copied", and
    // InviteSender is handed the same state.
    note.value?.let { n ->
        Text(
            n,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(top = 6.dp)
        )
    }

    // A null list and an empty list both lead to the "No invites waiting." message.
    val inv = invites.value.orEmpty()
    Spacer(Modifier.height(12.dp))
    if (inv.isEmpty()) {
        Text(
            "No invites waiting.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    } else {
        Text(
            "Waiting to be accepted",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // A divider is drawn only before rows after the first, so three invites get two dividers.
        inv.forEachIndexed { i, iv ->
            if (i > 0) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant
                        .copy(alpha = 0.5f),
                    modifier = Modifier.padding(vertical = 2.dp)
                )
            }
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        iv.email,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Show the role with its first letter capitalized
                    val role = iv.role
                    // The empty check is needed because role[0] would throw on an empty string.
                    // For example, "member" becomes "Member" and "" stays "".
                    val display = if (role.isNotEmpty()) {
                        role[0].toString().uppercase() + role.substring(1)
                    } else {
                        role
                    }
                    Text(
                        display,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Only the invite's URL is copied, not its email or role. The note then confirms
                // the copy under the send row.
                IconButton(onClick = {
                    clipboard.setText(AnnotatedString(iv.url))
                    note.value = "Link copied"
                }) {
                    Icon(
                        Icons.Outlined.ContentCopy,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        contentDescription = "Copy link"
                    )
                }
                // Nothing is revoked here: the click only stores an Ask with a title, a message, a
                // button label and a trailing action. That action calls revokeInviteAndReload with
                // this invite and the shared invites state.
                IconButton(onClick = {
                    asking.value = Ask(
                        "Revoke the invite to ${iv.email}?",
                        "The link in their email stops working.",
                        "Revoke"
                    ) { revokeInviteAndReload(api, iv, team, invites) }
                }) {
                    Icon(
                        Icons.Outlined.PersonRemove,
                        tint = MaterialTheme.colorScheme.error,
                        contentDescription = "Revoke invite"
                    )
                }
            }
        }
    }
}
