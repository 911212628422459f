/*
 * Reloads the library by raising the refreshing flag, passing the api, team, filter, sort and
 * result states to load, then calling model.refresh(). The flag is cleared only after both calls
 * have returned, because they run one after the other.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.ui.AppModel

internal suspend fun refreshLibrary(
    model: AppModel,
    refreshing: MutableState<Boolean>,
    api: Api,
    team: Team?,
    filter: MutableState<Filter>,
    sort: MutableState<String>,
    videos: MutableState<List<Video>?>,
    collections: MutableState<List<Collection>>,
    error: MutableState<String?>,
) {
    refreshing.value = true
    load(
        api = api,
        team = team,
        filter = filter,
        sort = sort,
        videos = videos,
        collections = collections,
        error = error,
    )
    model.refresh()
    refreshing.value = false
}
