package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Invite
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.components.GlassCard
import kotlinx.coroutines.launch

/** Creates invite codes for a team and lists the open ones. */
@Composable
fun InviteCard(team: Team, modifier: Modifier = Modifier) {
    val api = VistillaApp.instance.api
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var role by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Which team's list is shown, so switching team clears it instead of flashing the old one.
    var invites by remember(team.id) { mutableStateOf<List<Invite>?>(null) }
    var ask by remember { mutableStateOf<Ask?>(null) }

    // A failed fetch keeps the list already shown, so it stays null only until the first
    // successful load and a network error never blanks it.
    suspend fun load() { invites = runCatching { api.invites(team.id) }.getOrNull() ?: invites }

    LaunchedEffect(team.id) { load() }

    suspend fun create(askCode: AskCodeResult?) {
        // The finally block always resets sending, so the button comes back even when creating
        // fails. The role text is cleared only when creating succeeds.
        sending = true; error = null
        try {
            // A blank or whitespace-only role is sent as null.
            api.createInvite(team.id, team.id, panelAnswers = askCode, role = role.trim().ifEmpty { null })
            role = ""
            load()
        } catch (e: Exception) { error = e.message } finally { sending = false }
    }

    GlassCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Invite code", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
        Text(team.organizerName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        OutlinedTextField(
            value = role, onValueChange = { role = it },
            label = { Text("What they do, like say hi on arrival") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    if (team.panelQuestions.isNotEmpty()) ask = Ask(team, { scope.launch { create(it) } }, listOf("Gate", "Panel"))
                    else scope.launch { create(null) }
                },
                enabled = !sending,
            ) { Text("Create code") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

        // Used codes are hidden. Before the first load nothing is listed.
        invites.orEmpty().filter { !it.used }.forEach { invite ->
            Spacer(Modifier.height(8.dp))
            Text("The code", style = MaterialTheme.typography.labelLarge)
            Text(
                invite.code,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // A blank role counts as no role.
            Text(
                invite.role?.takeIf { it.isNotBlank() }?.let { "for: $it" } ?: "open to anyone",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
            val link = "https://app.example/join/${invite.code}"
            Row(Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString(link))
                }) { Text("Copy link") }
                OutlinedButton(onClick = {
                    scope.launch { runCatching { api.revokeInvite(invite.code) }; load() }
                }, Modifier.padding(start = 8.dp)) { Text("Revoke") }
            }
        }
    }
    // Errors from the dialog appear in the same error line as create failures.
    AskDialog(ask, { ask = null }) { error = it }
}
