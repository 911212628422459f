package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Video

/** Reload the library while any files are reserved for it. */
internal suspend fun reloadLibraryIfReserved(
    reserved: Int,
    api: Api,
    team: Team,
    filter: MutableState<Filter>,
    sort: MutableState<String>,
    videos: MutableState<List<Video>?>,
    collections: MutableState<List<Collection>>,
    error: MutableState<String?>,
) { if (reserved > 0) load(api, team, filter, sort, videos, collections, error) }
