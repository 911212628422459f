package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.TeamMember
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.components.GlassCard

@Composable
fun PeopleCard(me: Me, team: Team, reloadMe: () -> Unit, modifier: Modifier = Modifier) {
    val api = VistillaApp.getInstance().api
    val scope = rememberCoroutineScope()
    // Keyed on the team id so that switching teams drops the old list back to null and never shows
    // the previous team's members while the new ones load.
    val members = remember(team.id) { mutableStateOf<List<TeamMember>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val dialog = remember { mutableStateOf<Ask?>(null) }

    // Restarts whenever the team changes. A success also clears any earlier error. A failure
    // leaves the list null, so only the message shows.
    LaunchedEffect(team.id) {
        runCatching { api.members(team.id) }
            .onSuccess { members.value = it; loadError.value = null }
            .onFailure { loadError.value = it.message }
    }

    val canAdmin = team.role == "owner" || team.role == "admin"
    GlassCard(modifier.fillMaxWidth()) {
        // A null list means loading or failed, and nothing is drawn. An empty list gets the
        // placeholder line.
        members.value?.let { m ->
            if (m.isEmpty()) Text("No one else is here yet.", style = Type.Body)
            m.forEach { member -> MemberRow(member, me.id, canAdmin, api, team, reloadMe, dialog) }
        }
        loadError.value?.let { Text(it, style = Type.Caption.copy(color = Palette.Amber)) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the owner can transfer, while admins also get canAdmin.
            if (team.role == "owner") {
                VistAction(title = "Transfer", iconName = "shift", tint = Palette.Amber) {
                    dialog.value = Ask.TRANSFER
                }
            }
        }
    }
    // Always composed; the dialog itself decides what to show for a null request.
    AskDialog(dialog.value, close = { dialog.value = null }) { loadError.value = it }
}
