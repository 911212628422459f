/*
 * Deletes the team with id org.id via the api, then calls changed unless the delete throws.
 */
package com.mimelio.vistilla.ui.settings

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Org

internal class TeamsCardDeleteTeam(
    private val api: Api,
    private val org: Org,
    private val changed: () -> Unit,
) {
    suspend operator fun invoke() {
        api.deleteTeam(org.id)
        changed()
    }
}
