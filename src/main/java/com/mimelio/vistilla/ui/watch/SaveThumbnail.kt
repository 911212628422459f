/*
 * Runs the watch screen's thumbnail save, reporting the outcome through imageNote rather than
 * throwing.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.VideoDetail
import com.mimelio.vistilla.util.coverJpeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Compresses a picked image to JPEG, uploads it, then reloads the video so the new thumbnail shows. */
suspend fun saveThumbnail(
    api: Api,
    videoId: String,
    context: Context,
    uri: Uri,
    detail: MutableState<VideoDetail?>,
    imageNote: MutableState<String?>,
) {
    try {
        // Decoding runs on the IO dispatcher, and a null result from coverJpeg becomes an
        // exception whose message the catch shows.
        val bytes = withContext(Dispatchers.IO) { coverJpeg(context, uri) } ?: error("That picture could not be read.")
        api.putThumbnail(videoId, bytes)
        // A failed reload keeps the old detail rather than clearing it, so only the upload decides
        // success.
        detail.value = runCatching { api.video(videoId) }.getOrNull() ?: detail.value
        imageNote.value = "Image saved"
    } catch (e: Throwable) {
        imageNote.value = e.message ?: "The image could not be saved."
    }
}
