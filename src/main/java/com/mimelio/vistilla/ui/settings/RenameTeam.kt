/*
 * Renames the team's channel and refreshes on success; a failure's message goes to error, while an
 * exception from refresh propagates.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Team

suspend fun renameTeam(
    api: Api,
    team: Team,
    name: String,
    refresh: suspend () -> Unit,
    error: MutableState<String?>,
) {
    runCatching { api.renameChannel(team.id, name) }
        .onSuccess { refresh() }
        .onFailure { error.value = it.message }
}
