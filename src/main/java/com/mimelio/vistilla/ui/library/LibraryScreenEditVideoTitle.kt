package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Video

/** Renames a video, then triggers a reload or reports the failure. */
internal suspend fun editVideoTitle(
    api: Api,
    video: Video,
    title: String,
    reload: MutableState<Int>,
    error: MutableState<String?>,
) {
    try {
        api.editVideo(video.id, title)
        // Reload is bumped only after editVideo returns; any exception skips it and sets error
        // instead.
        reload.value++
    } catch (e: Throwable) {
        error.value = e.message
    }
}
