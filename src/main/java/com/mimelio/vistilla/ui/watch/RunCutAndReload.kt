/*
 * Asks the server to cut a video to a start–end range, then polls the video until it leaves
 * processing, refreshing the player, comments, moments and AI data. The cutting flag clears on
 * both success and failure. The trimming flag stays true while polling. A failed cut shows a toast
 * instead.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.CommentList
import com.mimelio.vistilla.data.MomentList
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Transcript
import com.mimelio.vistilla.data.VideoDetail
import kotlinx.coroutines.delay

suspend fun runCutAndReload(
    api: Api, videoId: String, start: Long, end: Long,
    player: ExoPlayer,
    cutting: MutableState<Boolean>, trimming: MutableState<Boolean>,
    detailState: MutableState<VideoDetail?>, commentsState: MutableState<CommentList?>,
    momentsState: MutableState<MomentList?>, appLang: State<String>,
    transcriptState: MutableState<Transcript?>, summaryState: MutableState<Summary?>,
    chaptersState: MutableState<List<Chapter>>, context: Context,
) {
  runCatching { api.cutVideo(videoId, start, end) }.fold(
    onSuccess = {
      cutting.value = false
      player.stop()
      trimming.value = true
      // Poll until the video leaves "processing"; a failed fetch keeps the last result.
      var d = runCatching { api.video(videoId) }.getOrNull()
      while (true) {
        // Any status other than "processing" ends polling and publishes the detail, but only
        // "ready" reloads the player.
        if (d != null && d.video.status != "processing") { trimming.value = false; detailState.value = d
          if (d.video.status == "ready") {
            // The cache key joins id and size, so a cut file with a new size gets a different key
            // from the cached original.
            player.setMediaItem(
              MediaItem.Builder().setUri(api.url(d.video.mediaUrl))
                .setCustomCacheKey("${d.video.id}:${d.video.sizeBytes}").build(),
            )
            player.prepare()
          }
          // Comments load once the status settles, and moments and AI data follow after the loop.
          LoadComments(api, videoId, commentsState)
          break
        }
        delay(3000)
        d = runCatching { api.video(videoId) }.getOrNull() ?: d
      }
      momentsState.value = runCatching { api.moments(videoId) }.getOrNull() ?: momentsState.value
      LoadAi(api, videoId, appLang, transcriptState, summaryState, chaptersState)
    },
    onFailure = { e -> cutting.value = false; Toast.makeText(context, e.message ?: "Could not cut it", Toast.LENGTH_LONG).show() },
  )
}
