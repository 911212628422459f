/*
 * Saves a video's call-to-action links; on success it re-fetches the video detail and leaves
 * link-editing mode, and on failure it shows a toast and stays in editing mode.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.data.VideoDetail

/** Save [links]; refresh the detail on success. */
internal class SaveLinksAction(
    val api: Api,
    val videoId: String,
    val links: List<Cta>,
    val detail: MutableState<VideoDetail?>,
    val editingLinks: MutableState<Boolean>,
    val context: Context,
) {
    /**
     * Suspending, so callers must run it from a coroutine.
     */
    suspend operator fun invoke() {
        val t = runCatching { api.editLinks(videoId, links) }.exceptionOrNull()
        if (t == null) {
            // If the re-fetch fails, the old detail is kept, yet editing still closes because the
            // save itself succeeded.
            detail.value = runCatching { api.video(videoId) }.getOrNull() ?: detail.value
            editingLinks.value = false
        } else {
            Toast.makeText(context, t.message ?: "Could not save the buttons", Toast.LENGTH_LONG).show()
        }
    }
}
