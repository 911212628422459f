package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.TeamMember

// Removing a member: remove, then reload that same panel's own member list.

suspend fun removeMemberAndLoad(
    api: Api,
    team: Team,
    member: TeamMember,
    members: MutableState<List<TeamMember>?>,
    error: MutableState<String?>,
) {
    api.removeMember(team.id, member.id)
    // If removeMember throws, the reload never runs. This function does not write error itself.
    peopleCardLoad(api, team, members, error)
}
