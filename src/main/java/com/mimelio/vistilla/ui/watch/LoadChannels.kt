package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Video

// Find the org containing this video's team and offer its other teams,
// except those where the user is only a viewer, as move destinations.
internal suspend fun loadChannels(api: Api, v: Video, channels: MutableState<List<Team>>, moving: MutableState<Boolean>) {
    // If me() fails, no source org is found: channels becomes empty and the move sheet still
    // opens.
    val me = runCatching { api.me() }.getOrNull()
    val source = me?.orgs?.firstOrNull { o -> o.teams?.any { it.id == v.teamId } == true }
    channels.value = source?.teams?.filter { it.id != v.teamId && it.role != "viewer" }.orEmpty()
    moving.value = true
}
