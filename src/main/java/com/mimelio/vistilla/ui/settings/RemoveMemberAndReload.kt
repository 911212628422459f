package com.mimelio.vistilla.ui.settings

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.TeamMember

// Removing a member: remove, then let the caller reload.

suspend fun removeMemberAndReload(
    api: Api,
    team: Team,
    member: TeamMember,
    reloadMe: () -> Unit,
) {
    api.removeMember(team.id, member.id)
    // This runs only if removeMember returns; if it throws, the reload is skipped.
    reloadMe()
}
