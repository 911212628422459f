package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import kotlinx.coroutines.CancellationException

internal suspend fun deleteVideoThenNotify(
  api: Api,
  videoId: String,
  deletingState: MutableState<Boolean>,
  onDeleted: () -> Unit,
  context: Context,
) {
  // A failure keeps the screen and shows the server's words; a cancellation ends here.
  val deleted = runCatching { api.deleteVideo(videoId) }.onFailure { if (it is CancellationException) throw it }
  setToggle(deletingState, false)
  deleted.onSuccess { onDeleted() }
    .onFailure { Toast.makeText(context, it.message ?: "Could not delete it", Toast.LENGTH_LONG).show() }
}
