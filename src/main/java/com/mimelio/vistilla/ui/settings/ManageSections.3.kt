package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.library.NameDialog
import kotlinx.coroutines.launch

/**
 * The teams and their channels, with dialogs to rename a channel and to create a channel or a team.
 */
@Composable
fun TeamsCard(
    me: Me,
    open: Team,
    select: (String) -> Unit,
    changed: () -> Unit,
    modifier: Modifier = Modifier,
    created: suspend () -> Unit = { changed() },
) {
    val api = VistillaApp.instance.api
    val scope = rememberCoroutineScope()
    // Each of these holds the target of one dialog. A non-null value, or true, keeps that dialog
    // shown.
    var ask by remember { mutableStateOf<Ask?>(null) }
    // Only failure paths set this, and nothing here resets it, so a message stays until another
    // failure replaces it.
    var error by remember { mutableStateOf<String?>(null) }
    var rename by remember { mutableStateOf<Team?>(null) }
    var newChannel by remember { mutableStateOf<Org?>(null) }
    var newTeam by remember { mutableStateOf(false) }

    rename?.let { team ->
        NameDialog(
            title = "Rename channel",
            label = "Channel name",
            initial = team.name,
            action = "Rename",
            onDismiss = { rename = null },
            onConfirm = { new ->
                scope.launch {
                    // The dialog closes before the call finishes, so a failure shows in the card's
                    // error text rather than in the dialog.
                    rename = null
                    // Refreshes through created, the suspending hook, so the new name has been
                    // loaded before this coroutine ends.
                    try { api.renameTeam(team.id, new); created() } catch (e: Exception) { error = e.message ?: "Could not rename" }
                }
            },
        )
    }

    newChannel?.let { org ->
        NameDialog(
            title = "New channel in ${org.name}",
            label = "Channel name",
            action = "Create channel",
            onDismiss = { newChannel = null },
            onConfirm = { name ->
                scope.launch {
                    newChannel = null
                    try {
                        val channel = api.createChannel(org.id, name)
                        // Refresh so the sidebar carries the new channel before
                        // opening it.
                        created()
                        select(channel.id)
                    } catch (e: Exception) {
                        error = e.message ?: "Could not create the channel"
                    }
                }
            },
        )
    }

    if (newTeam) {
        NameDialog(
            title = "New team",
            label = "Team name",
            body = "One word, unique across Vistilla. It starts with one channel, General.",
            action = "Create team",
            validate = { api.teamNameProblem(it) },
            onDismiss = { newTeam = false },
            onConfirm = { name ->
                scope.launch {
                    // Cleared first, as with rename, so a slow create cannot be confirmed twice
                    // from the same dialog.
                    newTeam = false
                    try {
                        // The returned value's id is selected, so the new team opens on the
                        // channel it starts with.
                        val first = api.createTeam(name)
                        created()
                        select(first.id)
                    } catch (e: Exception) {
                        error = e.message ?: "Could not create the team"
                    }
                }
            },
        )
    }

    GlassCard(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
            Text("Teams", style = MaterialTheme.typography.titleSmall)
            Text("You own the team. To find someone and bring them in, go to Members and People.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
            error?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 4.dp))
            }
            me.orgs.forEach { org ->
                if (me.orgs.size > 1) {
                    Text(org.name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 12.dp))
                }
                // The add buttons below still show for an empty org, so its first channel can be
                // created from here.
                if (org.teams.isEmpty()) {
                    Text("No channels yet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 8.dp))
                }
                org.teams.forEach { team ->
                    TeamRow(
                        team, active = team.id == open.id, org = org, me = me,
                        select = { id ->
                            select(id)
                        },
                        askDelete = { ask = it },
                        askRename = { rename = it },
                        changed = changed,
                        failed = { error = it },
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Channel managers and org admins may add channels. Only org admins may add
                    // teams.
                    if (org.canManageChannels || me.isOrgAdmin) {
                        IconButton(onClick = { newChannel = org }) { Icon(Icons.Default.Add, contentDescription = "New channel") }
                    }
                    if (me.isOrgAdmin) {
                        IconButton(onClick = { newTeam = true }) { Icon(Icons.Default.AddCircle, contentDescription = "New team") }
                    }
                }
            }
        }
    }

    // Failures from the confirmation action are reported in the same error line as the dialogs
    // above.
    AskDialog(ask = ask, close = { ask = null }, failed = { error = it })
}

@Composable
private fun TeamRow(
    team: Team,
    active: Boolean,
    org: Org,
    me: Me,
    select: (String) -> Unit,
    askDelete: (Ask) -> Unit,
    askRename: (Team) -> Unit,
    changed: () -> Unit,
    failed: (String) -> Unit,
) {
    val api = VistillaApp.instance.api
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(
            "# ${team.name}",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f).clickable { select(team.id) }.padding(vertical = 6.dp),
        )
        if (team.isDefault) {
            Text("default", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Only owners get rename and delete. Creating channels and teams is gated separately
        // below.
        if (me.role == Org.OWNER) {
            IconButton(onClick = { askRename(team) }) { Icon(Icons.Default.Edit, contentDescription = "Rename") }
            IconButton(onClick = {
                scope.launch {
                    try {
                        // The impact is loaded before the confirmation opens, so it can describe
                        // what removal takes with it. If that load fails, no confirmation opens.
                        // Inside the action, changed runs only after deleteTeam returns without
                        // throwing.
                        askDelete(Ask(api.teamImpact(team.id).describeRemoval(), destructive = true) { api.deleteTeam(team.id); changed() })
                    } catch (e: Exception) {
                        failed(e.message ?: "Could not load the channel")
                    }
                }
            }) { Icon(Icons.Default.Delete, contentDescription = "Delete channel") }
        }
    }
}
