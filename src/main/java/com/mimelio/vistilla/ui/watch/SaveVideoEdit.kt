package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.VideoDetail

internal suspend fun saveVideoEdit(
  api: Api,
  videoId: String,
  title: String,
  detailState: MutableState<VideoDetail?>,
  renamingState: MutableState<Boolean>,
) {
  // A failed edit keeps the editor open with the typed title, ready to retry.
  runCatching { api.editVideo(videoId, title) }.onFailure { return }
  // If the reload fails, the current detail is kept, so renaming still ends.
  val detail = runCatching { api.video(videoId) }.getOrNull() ?: VideoDetailState(detailState)
  setVideoDetail(detailState, detail)
  setToggle(renamingState, false)
}
