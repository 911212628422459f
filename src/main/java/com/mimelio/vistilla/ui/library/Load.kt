package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Video
import kotlinx.coroutines.CancellationException

/**
 * Loads the channel's videos under the filter and sort, and its collections. Under All the
 * collections show as folders, so only the videos in none are listed beside them. A cancelled
 * load ends as a cancellation. On failure it records the error message and keeps what was shown;
 * a success leaves the message in place, since the actions reload after their own failure.
 */
internal suspend fun load(
    api: Api,
    team: Team?,
    filter: MutableState<Filter>,
    sort: MutableState<String>,
    videos: MutableState<List<Video>?>,
    collections: MutableState<List<Collection>>,
    error: MutableState<String?>,
) {
    if (team == null) {
        // Without a channel there is nothing to list.
        videos.value = emptyList()
        return
    }
    val f = filter.value
    runCatching {
        val list = api.videos(
            teamId = team.id,
            collectionId = (f as? Filter.In)?.collection?.id,
            mine = f == Filter.Mine,
            loose = f == Filter.All,
            sort = sort.value,
        ).videos
        collections.value = api.collections(team.id)
        list
    }.onSuccess {
        videos.value = it
    }.onFailure { e ->
        if (e is CancellationException) throw e
        error.value = e.message
    }
}
