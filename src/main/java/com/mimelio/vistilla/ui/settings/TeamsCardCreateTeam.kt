/*
 * Creates an own team with the given name via the api, then awaits refresh and selects the new
 * team id; a failed create stores its message in errorState.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.MadeTeam

internal class TeamsCardCreateTeam(
    private val api: Api,
    private val name: String,
    private val refresh: suspend () -> Unit,
    private val select: (String) -> Unit,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val result = runCatching { api.createOwnTeam(name) }
        if (result.isSuccess) {
            val team: MadeTeam = result.getOrThrow()
            refresh()
            select(team.teamId)
        }
        // Skipped on success, so errorState is not cleared.
        result.exceptionOrNull()?.apply {
            errorState.value = message
        }
    }
}
