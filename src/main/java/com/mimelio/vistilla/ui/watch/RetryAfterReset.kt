/*
 * Waits until one minute after the given reset time, clears the resting message, then reloads the
 * current item at its current position without the trailing mirror parameter.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

suspend fun retryAfterReset(resetsAt: Long, player: ExoPlayer, resting: MutableState<String?>) {
  // A reset time already past coerces to 0, so the wait is 60,000 ms; one 10,000 ms ahead gives
  // 70,000 ms.
  val wait = ((resetsAt - System.currentTimeMillis()).coerceAtLeast(0)) + 60_000
  delay(wait)
  resting.value = null
  val pos = player.currentPosition
  val cur = player.currentMediaItem
  // Drop the mirror flag so playback goes back to the regular source.
  val base = cur?.localConfiguration?.uri?.toString()?.replace(Regex("[?&]from=mirror$"), "")
  if (cur != null && base != null) player.setMediaItem(cur.buildUpon().setUri(base).build(), pos)
  player.prepare()
}
