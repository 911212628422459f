package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api

private suspend fun deleteVideoThenNotify(
  api: Api,
  videoId: String,
  deletingState: MutableState<Boolean>,
  onDeleted: () -> Unit,
) {
  // Failure is swallowed, so onDeleted runs even when delete threw.
  runCatching { api.deleteVideo(videoId) }
  setDeleting(deletingState, false)
  onDeleted()
}
