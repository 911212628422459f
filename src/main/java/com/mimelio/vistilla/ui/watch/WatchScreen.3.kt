package com.mimelio.vistilla.ui.watch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reaction-button animation routine. It starts three coroutines: two that bounce
// the burst and lift animations, and one that plays the emoji-specific motion
// on the turn and squeeze animations.
private fun playReactionButton(
    scope: CoroutineScope,
    burst: Animatable<Float, AnimationVector1D>,
    bouncy: SpringSpec<Float>,
    lift: Animatable<Float, AnimationVector1D>,
    emoji: String,
    turn: Animatable<Float, AnimationVector1D>,
    squeeze: Animatable<Float, AnimationVector1D>,
) {
    // Scale pop: shoot out then settle.
    scope.launch {
        // animateTo suspends until it finishes, so the spring starts only after the 140 ms pop.
        // Starting a new animation on the same Animatable cancels the one already running.
        burst.animateTo(1.75f, tween(140))
        burst.animateTo(1f, bouncy)
    }

    // Vertical lift.
    scope.launch {
        lift.animateTo(-10f, tween(140))
        lift.animateTo(0f, bouncy)
    }

    // Per-emoji quirk; any other emoji gets a small wiggle.
    scope.launch {
        // Each branch ends at its rest value (turn 0, squeeze 1), so the second pass starts from
        // rest. Thumbs-up takes 110+110+90 = 310 ms per pass, 620 ms in all.
        repeat(2) {
            // Matching uses exact string equality, so any other code-point sequence falls to the
            // wiggle.
            when (emoji) {
                "👍" -> {
                    turn.animateTo(-18f, tween(110))
                    turn.animateTo(8f, tween(110))
                    turn.animateTo(0f, tween(90))
                }
                "🔥" -> {
                    squeeze.animateTo(1.12f, tween(110))
                    squeeze.animateTo(0.95f, tween(110))
                    squeeze.animateTo(1f, tween(80))
                }
                "👏" -> {
                    squeeze.animateTo(0.8f, tween(90))
                    squeeze.animateTo(1f, tween(90))
                }
                "😂" -> {
                    turn.animateTo(-10f, tween(80))
                    turn.animateTo(10f, tween(110))
                    turn.animateTo(0f, tween(80))
                }
                else -> {
                    turn.animateTo(-6f, tween(90))
                    turn.animateTo(6f, tween(90))
                    turn.animateTo(0f, tween(90))
                }
            }
        }
    }
}
