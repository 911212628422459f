/*
 * Handles taps on the player surface. A double tap calls jump with a five-second delta. A single
 * tap closes the volume panel, then calls toggle. Because a double-tap handler is set,
 * detectTapGestures waits out the double-tap window before it reports a single tap.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun PointerInputScope.tapGestures(
    player: ExoPlayer,
    durationState: MutableLongState,
    hudState: MutableState<Pair<ImageVector, String>?>,
    hudKeyState: MutableIntState,
    pokeState: MutableIntState,
    volumeOpenState: MutableState<Boolean>,
    endedState: MutableState<Boolean>,
) {
    detectTapGestures(
        onDoubleTap = { offset ->
            // Double tap on the left half seeks back, on the right half forward.
            val backward = offset.x < size.width / 2
            jump(
                player = player,
                durationState = durationState,
                hudState = hudState,
                hudKeyState = hudKeyState,
                pokeState = pokeState,
                deltaMillis = if (backward) -5000L else 5000L,
            )
        },
        onTap = {
            volumeOpenState.value = false
            toggle(
                player = player,
                endedState = endedState,
                pokeState = pokeState,
            )
        },
    )
}
