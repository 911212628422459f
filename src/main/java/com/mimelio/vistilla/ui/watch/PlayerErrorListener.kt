/*
 * Reacts to playback errors along one of two recovery paths. Errors that isRateLimited accepts
 * first reload the current item at the same position with a from=mirror query parameter added.
 * Once the URI already carries that parameter, the resting message is posted and retryAfterReset
 * is launched in the scope. Any other error schedules a delayed prepare, and firstRetry and
 * retries are shared across calls to cap those attempts.
 */
package com.mimelio.vistilla.ui.watch

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayerErrorListener(
  private val player: ExoPlayer,
  private val scope: CoroutineScope,
  private val firstRetry: Ref.LongRef,
  private val retries: Ref.IntRef,
  private val restingState: MutableState<String?>,
) : Player.Listener {
  override fun onPlayerError(error: PlaybackException) {
    if (isRateLimited(error)) {
      val mediaItem = player.currentMediaItem
      val uri = mediaItem?.localConfiguration?.uri?.toString()
      // Try the mirror once before telling the user the videos are resting.
      if (mediaItem != null && uri != null && !uri.contains("from=mirror")) {
        val position = player.currentPosition
        player.setMediaItem(
          mediaItem.buildUpon()
            .setUri(uri + (if (uri.contains('?')) "&" else "?") + "from=mirror")
            .build(),
          position,
        )
        player.prepare()
        player.playWhenReady = true
      } else {
        val until = nextUtcMidnight()
        setResting(
          restingState,
          "Videos are resting until ${
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(until))
          }. The free daily limit was reached; they come back by themselves.",
        )
        scope.launch { retryAfterReset(until, player, restingState) }
      }
    } else {
      // Exponential backoff, at most 4 retries per minute.
      val now = SystemClock.elapsedRealtime()
      // The window lasts 60 seconds from its first counted retry; once it has passed, the count
      // and the window start both reset.
      if (now - firstRetry.element > 60_000L) {
        retries.element = 0
        firstRetry.element = now
      }
      if (retries.element < 4) {
        // Delays double with each retry: 1, 2, 4 and then 8 seconds. A fifth error inside the same
        // window schedules nothing.
        val delayMs = 1_000L shl retries.element
        retries.element++
        scope.launch {
          delay(delayMs)
          player.prepare()
          player.playWhenReady = true
        }
      }
    }
  }
}
