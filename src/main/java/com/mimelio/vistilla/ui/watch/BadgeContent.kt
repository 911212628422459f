/*
 * Draws a 74 dp round, shadowed badge with a white play triangle and sends each click to toggle,
 * passing the player and the shared ended and poke states. It is an extension on
 * AnimatedVisibilityScope, so callers place it inside an animated-visibility block, though the
 * scope isn't used here.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

@Composable
internal fun AnimatedVisibilityScope.BadgeContent(
    player: ExoPlayer,
    endedState: MutableState<Boolean>,
    pokeState: MutableIntState,
) {
    // Remembered so clickable keeps the same interaction source across recompositions. Because
    // indication is null, clicks draw no ripple.
    val interaction = remember { MutableInteractionSource() }
    // Keyed only on player, so the lambda is rebuilt when the player changes. It keeps the
    // endedState and pokeState objects it captured at that point.
    val onClick =
        remember(player) {
            {
                toggle(
                    player = player,
                    endedState = endedState,
                    pokeState = pokeState,
                )
            }
        }
    // The shadow is applied before clip so the circular clip doesn't cut it off.
    Box(
        modifier =
            Modifier
                .size(74.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = CircleShape,
                ).clip(CircleShape)
                .background(Badge)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Play triangle
        Canvas(modifier = Modifier.size(26.dp)) {
            val path =
                Path().apply {
                    // In the 26 dp canvas the triangle runs from about (4.7, 0) to the tip at (26,
                    // 13) and back to (4.7, 26), so it points right and leaves a small left inset.
                    moveTo(size.width * 0.18f, 0f)
                    lineTo(size.width, size.height / 2)
                    lineTo(size.width * 0.18f, size.height)
                    close()
                }
            // The fill is white at 0.96 alpha, so it is very slightly see-through against the
            // badge.
            drawPath(path, Color.White.copy(alpha = 0.96f))
        }
    }
}
