/*
 * Draws the video at one grid position: a row when layout is "list", and a card otherwise, small
 * only for "grid". It pairs the video with its active upload and marks the first video of
 * videoOrder as a tour anchor. It also builds open, more and upload actions that are remembered
 * per video or upload, so they are rebuilt only when those inputs change. videoOrder must be
 * non-empty, because first() throws on an empty list.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Upload
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.ui.components.VideoCard
import com.mimelio.vistilla.ui.components.VideoRow
import com.mimelio.vistilla.ui.components.tourSpot

@Composable
fun VideoItemContent(
    scope: LazyGridItemScope,
    index: Int,
    items: List<Video>,
    videoOrder: List<Video>,
    openVideo: (String) -> Unit,
    uploads: State<List<Upload>>,
    acting: MutableState<Video?>,
    layout: MutableState<String>,
    app: VistillaApp,
) {
    val v = items[index]
    // Takes the first active upload for this video; null when none matches, so the card gets no
    // upload action.
    val up = uploads.value.firstOrNull { it.videoId == v.id && it.active }
    // The first video of the list anchors the "videos" tour step
    val rowModifier = with(scope) { Modifier.animateItem().then(if (v.id == videoOrder.first().id) Modifier.tourSpot("videos") else Modifier) }
    // Videos whose status is "uploading" get no more action, so null is passed on.
    val more = if (v.status == "uploading") null else remember(v) { VideoMoreAction(v, acting) }
    if (layout.value == "list") {
        val open = remember(openVideo, v) { OpenVideoAction(openVideo, v) }
        VideoRow(v, open, rowModifier, up, more)
    } else {
        val openUpload = up?.let { remember(app, it) { UploadAction(app, it) } }
        val open = remember(openVideo, v) { OpenVideoAction(openVideo, v) }
        VideoCard(v, open, rowModifier, up, openUpload, more, small = layout.value == "grid")
    }
}
