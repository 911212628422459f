package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import com.mimelio.vistilla.ui.theme.LocalExtras

/**
 * File-private data class; equality compares all six fields, color and stop included.
 */
private data class Pool(val x: Float, val y: Float, val rx: Float, val ry: Float, val color: Color, val stop: Float)

/**
 * The screens' backdrop: the theme's screen gradient with soft pools of colour glowing in it.
 * A pool sits at ([Pool.x], [Pool.y]) and reaches [Pool.rx] and [Pool.ry], all as fractions of the
 * box, fading out at [Pool.stop] of its reach.
 */
@Composable
fun GlowBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val extras = LocalExtras.current
    val scheme = MaterialTheme.colorScheme
    // Dark grounds take a stronger glow to show at all.
    val glow = if (extras.dark) 0.30f else 0.22f
    val pools = remember(scheme, glow) {
        listOf(
            Pool(0.15f, 0.0f, 0.9f, 0.45f, scheme.primary.copy(alpha = glow), 1f),
            Pool(1.0f, 0.35f, 0.7f, 0.4f, scheme.secondary.copy(alpha = glow * 0.7f), 0.9f),
            Pool(0.2f, 1.0f, 0.8f, 0.35f, scheme.tertiary.copy(alpha = glow * 0.4f), 0.8f),
        )
    }
    Box(
        modifier
            .fillMaxSize()
            .background(extras.screenGradient)
            .drawBehind { pools.forEach { drawPool(it) } },
        content = content,
    )
}

private fun DrawScope.drawPool(pool: Pool) {
    val center = Offset(pool.x * size.width, pool.y * size.height)
    val rx = pool.rx * size.width
    val ry = pool.ry * size.height
    // A circle of radius rx squeezed to ry tall makes the ellipse.
    scale(1f, ry / rx, center) {
        drawCircle(
            Brush.radialGradient(0f to pool.color, pool.stop to Color.Transparent, center = center, radius = rx),
            radius = rx,
            center = center,
        )
    }
}
