/*
 * Deletes the channel with id team.id via the api, then calls changed unless the delete throws.
 */
package com.mimelio.vistilla.ui.settings

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Team

internal class TeamsCardDeleteChannel(
    private val api: Api,
    private val team: Team,
    private val changed: () -> Unit,
) {
    suspend operator fun invoke() {
        api.deleteChannel(team.id)
        changed()
    }
}
