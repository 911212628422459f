/*
 * Creates an org channel, then refreshes and selects its team id; if the create fails, its message
 * is written to error instead.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Org

suspend fun createTeamChannel(
    api: Api,
    org: Org,
    name: String,
    refresh: suspend () -> Unit,
    select: (String) -> Unit,
    error: MutableState<String?>,
) {
    // Only createChannel is wrapped, so exceptions from refresh or select propagate to the caller.
    runCatching { api.createChannel(org.id, name) }
        .onSuccess { channel ->
            refresh()
            select(channel.team.id)
        }
        .onFailure { error.value = it.message }
}
