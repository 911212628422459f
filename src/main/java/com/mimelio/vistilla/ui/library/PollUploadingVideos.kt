package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Video

import kotlinx.coroutines.delay

/**
 * While any video is still uploading, wait a few seconds and reload the
 * library, so its status updates on its own.
 */
internal suspend fun pollUploadingVideos(
    videos: MutableState<List<Video>?>,
    api: Api,
    team: Team,
    filter: MutableState<Filter>,
    sort: MutableState<String>,
    collections: MutableState<List<Collection>>,
    error: MutableState<String?>,
) {
    // A null list counts as empty, so there is nothing to poll.
    if (videos.value.orEmpty().none { it.status == "uploading" }) return
    // Each call waits and reloads only once; it does not loop by itself.
    delay(6000)
    load(api, team, filter, sort, videos, collections, error)
}
