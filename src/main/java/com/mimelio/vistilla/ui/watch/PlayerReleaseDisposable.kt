/*
 * Releases the ExoPlayer on disposal, so it must not be used afterwards.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseDisposable(
  private val player: ExoPlayer,
) : DisposableEffectResult {
  override fun dispose() {
    player.release()
  }
}
