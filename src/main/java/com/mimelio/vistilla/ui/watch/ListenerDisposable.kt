/*
 * Removes the given listener from the player when the Compose effect that returned this object is
 * disposed.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ListenerDisposable(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {

    override fun dispose() = player.removeListener(listener)
}
