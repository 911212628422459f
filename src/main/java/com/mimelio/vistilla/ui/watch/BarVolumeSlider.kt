/*
 * Shows a thin slider bound to volumeState. Each change stores the new fraction, sets the player's
 * volume to it and increments pokeState.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

@Composable
internal fun AnimatedVisibilityScope.BarVolumeSlider(
    player: ExoPlayer,
    volumeState: MutableFloatState,
    pokeState: MutableIntState,
) {
    // Reading floatValue here makes this composable recompose whenever the volume changes.
    val value = volumeState.floatValue
    val onValueChange =
        remember(player) {
            { newValue: Float ->
                volumeState.floatValue = newValue
                player.volume = newValue
                // The counter changes on every drag step, so anything that reads it sees each
                // adjustment, even if other values stay the same.
                pokeState.intValue += 1
            }
        }
    ThinSlider(
        fraction = value,
        onChange = onValueChange,
        modifier = Modifier.padding(start = 2.dp, end = 8.dp).width(88.dp),
    )
}
