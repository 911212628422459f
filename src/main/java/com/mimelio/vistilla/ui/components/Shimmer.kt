/*
 * Draws a rounded placeholder box filled with a diagonal three-stop gradient, faint, brighter,
 * faint. An infinite linear animation shifts the gradient across the box, and only the drawing
 * step reads it.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

/** A loading placeholder: a soft band of light sweeps across it, start to end, again and again. */
@Composable
fun Shimmer(modifier: Modifier = Modifier) {
    // The value runs from -0.5 to 1.5 every 1200 ms, so the band's centre starts half a width
    // before the box and ends half a width past it. The band therefore enters and leaves fully.
    val sweep = rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -0.5f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "sweep",
    )
    val base = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
    val light = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.13f)
    // The sweep is read while drawing only, so each frame redraws without recomposing.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .drawBehind {
                // On a 200 px box at 0.25, the centre is at 50 px, and the gradient runs from -50
                // px at the top to 150 px at the bottom.
                val x = size.width * sweep.value
                drawRect(
                    Brush.linearGradient(
                        listOf(base, light, base),
                        start = Offset(x - size.width / 2f, 0f),
                        end = Offset(x + size.width / 2f, size.height),
                    ),
                )
            },
    )
}
