/*
 * Detaches the given listener from the ExoPlayer on disposal; the player itself is not released
 * here.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ListenerRemovalDisposable(
  private val player: ExoPlayer,
  private val listener: Player.Listener,
) : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
  }
}
