package com.mimelio.vistilla.ui.watch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A reaction emoji chip: the emoji swells while pressed, runs an emoji-specific animation
 * when tapped, and the chip shows the count (bold when you picked it), bordered when picked.
 */
@Composable
private fun ReactionButton(
    emoji: String,
    picked: Boolean,
    count: Int,
    onClick: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        if (pressed) 1.3f else 1f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 500f),
        label = "swell",
    )
    // Per-emoji animation state, combined in the emoji's graphics layer.
    val pop = remember { Animatable(1f) }
    val lift = remember { Animatable(0f) }
    val tilt = remember { Animatable(0f) }
    val squash = remember { Animatable(1f) }
    // One underdamped spec (ratio 0.35) shared by every tap animation. Inside the click handler,
    // the name refers to this value, not to the spring function.
    val spring = spring<Float>(dampingRatio = 0.35f, stiffness = 320f)
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(interactionSource = interaction, indication = null, onClick = {
                scope.launch {
                    when (emoji) {
                        "\uD83D\uDC4F" -> { pop.animateTo(1.6f, spring); pop.animateTo(1f, spring) }
                        "\uD83D\uDE80" -> { lift.animateTo(-22f, spring); lift.animateTo(0f, spring); lift.snapTo(0f) }
                        "\uD83D\uDD25" -> coroutineScope {
                            launch { squash.animateTo(1.32f, spring) }
                            launch { tilt.animateTo(7f, spring); tilt.animateTo(-7f, spring); tilt.animateTo(0f, spring) }
                        }
                        "\uD83C\uDF83" -> tilt.animateTo(360f, tween(600))
                    }
                }
                onClick()
            }),
        shape = RoundedCornerShape(50),
        color = if (picked) MaterialTheme.colorScheme.primaryContainer else
            MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.85f),
        border = if (picked) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                emoji,
                fontSize = 18.sp,
                modifier = Modifier.graphicsLayer {
                    // Press and pop multiply. Pressed 1.3 times a pop peak of 1.6 gives 2.08.
                    val base = pressScale * pop.value
                    scaleX = base * when (emoji) {
                        "\uD83D\uDC4F" -> squash.value            // clap: squeeze X
                        "\uD83D\uDD25" -> 2f - squash.value       // fire: stretch X as it squeezes Y
                        else -> 1f
                    }
                    scaleY = base * if (emoji == "\uD83D\uDD25") squash.value else 1f
                    // A negative lift moves the emoji up. At density 2, -22 becomes -44 px.
                    translationY = lift.value * density            // lift in dp, converted to px
                    rotationZ = tilt.value
                    transformOrigin = TransformOrigin(0.5f, 0.8f)  // scale and turn toward the base
                },
            )
            // The number is hidden at zero or below.
            if (count > 0) {
                Text(
                    " $count",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (picked) MaterialTheme.colorScheme.onPrimaryContainer else Color.Unspecified,
                    fontWeight = if (picked) FontWeight.Bold else null,
                )
            }
        }
    }
}
