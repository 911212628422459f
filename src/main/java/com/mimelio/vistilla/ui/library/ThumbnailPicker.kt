/*
 * Replaces a video's thumbnail with the picture at uri. The image is read as JPEG on the IO
 * dispatcher and uploaded through api.putThumbnail, and the outcome either bumps the reload
 * counter or fills the error state.
 */
package com.mimelio.vistilla.ui.library

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.util.coverJpeg
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ThumbnailPicker(
    private val api: Api,
    private val video: Video,
    private val app: VistillaApp,
    private val uri: Uri,
    private val reloadState: MutableState<Int>,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching {
            api.putThumbnail(
                video.id,
                withContext(Dispatchers.IO) { coverJpeg(app, uri) } ?: error("That picture could not be read."),
            )
        }
            .onSuccess { reloadState.value = reloadState.value + 1 }
            .onFailure { problem ->
                if (problem is CancellationException) throw problem
                // Cancellation is rethrown just above so that a cancelled caller stays cancelled.
                // Other failures show their message, or a default text when they have none.
                errorState.value = problem.message ?: "The image could not be saved."
            }
    }
}
