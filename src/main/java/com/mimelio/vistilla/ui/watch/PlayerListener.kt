/*
 * Copies player callbacks into Compose state: whether it is playing, whether playback has ended,
 * and the duration once it is known.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListener(
    private val playingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val endedState: MutableState<Boolean>,
    private val durationState: MutableLongState,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Any state other than ended, such as buffering or ready, sets this back to false.
        endedState.value = state == Player.STATE_ENDED
        // Duration reads C.TIME_UNSET while unknown. Skipping that value and zero keeps the last
        // valid duration.
        if (player.duration != C.TIME_UNSET && player.duration > 0) {
            durationState.longValue = player.duration
        }
    }
}
