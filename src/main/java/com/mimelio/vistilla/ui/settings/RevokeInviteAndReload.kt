/*
 * Revokes one invite and reloads the team's invites into invites; nothing is caught, so a failed
 * revoke throws before any reload.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Invite
import com.mimelio.vistilla.data.Team

// Revoking invites: revoke, then reload the pending-invite list.

suspend fun revokeInviteAndReload(
    api: Api,
    invite: Invite,
    team: Team,
    invites: MutableState<List<Invite>?>,
) {
    api.revokeInvite(invite.id)
    loadInvites(api, team, invites)
}
