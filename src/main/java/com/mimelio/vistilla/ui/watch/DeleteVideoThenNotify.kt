package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api

internal suspend fun deleteVideoThenNotify(
  api: Api,
  videoId: String,
  deletingState: MutableState<Boolean>,
  onDeleted: () -> Unit,
) {
  // Failure is swallowed, so onDeleted runs even when delete threw.
  runCatching { api.deleteVideo(videoId) }
  setToggle(deletingState, false)
  onDeleted()
}
