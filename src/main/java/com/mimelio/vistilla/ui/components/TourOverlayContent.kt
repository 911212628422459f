package com.mimelio.vistilla.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateRectAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.theme.LocalExtras
import com.mimelio.vistilla.ui.theme.cyan
import kotlin.math.roundToInt

/**
 * The spotlight + caption card, driven by [tour]'s current step.
 *
 * The scrim is a Canvas with [BlendMode.Clear]: the target's bounding
 * box is punched out as a rounded rectangle.
 */
internal class TourOverlayContent(
    private val tour: TourState,
    private val animatedVisibilityScope: AnimatedVisibilityScope,
) {
    /**
     * Draws the dimmed scrim with the spotlight hole, then places the caption card above or below
     * the hole.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val density = LocalDensity.current
        val boxWidth = constraints.maxWidth.toFloat()
        val boxHeight = constraints.maxHeight.toFloat()

        // Window position of the overlay, the current target's bounds and the measured card height.
        val rootOffset = remember { mutableStateOf(Offset.Zero) }
        val target = remember { mutableStateOf<Rect?>(null) }
        val cardHeight = remember { mutableIntStateOf(0) }

        // Keyed on tour.index, so each step change cancels the previous effect and starts a new
        // one for the new target.
        LaunchedEffect(tour.index) { runTourHighlightEffect(tour, rootOffset, target) }

        // Highlight padding around the target.
        val pad = with(density) { 8.dp.toPx() }

        // Without a target the hole rests as a zero-size rect near mid-screen, so the spring
        // shrinks into and grows out of a point, and the size check below skips drawing it.
        val resting = target.value?.inflate(pad)
            ?: Rect(center = Offset(boxWidth / 2f, boxHeight * 0.45f), radius = 0f)
        val animSpec = spring<Rect>(dampingRatio = 0.86f, stiffness = 400f)
        val hole = animateRectAsState(resting, animSpec, "hole")

        val infinite = rememberInfiniteTransition(label = "pulse")
        val pulseSpec = infiniteRepeatable<Float>(animation = tween<Float>(1400, easing = LinearEasing), repeatMode = RepeatMode.Restart)
        val pulse = infinite.animateFloat(
            initialValue = 0f, targetValue = 1f, animationSpec = pulseSpec, label = "beat",
        )

        val dark = LocalExtras.current.dark

        // Offscreen compositing makes BlendMode.Clear erase only this layer's dim, so the content
        // underneath shows through the hole instead of a black rectangle.
        val overlayModifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords -> rootOffset.value = coords.positionInWindow() }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .pointerInput(Unit, TourOverlayPointerHandler)

        Canvas(overlayModifier) {
            // Dim the whole canvas.
            drawRect(color = Color(0xFF02090B).copy(alpha = if (dark) 0.74f else 0.62f))

            val r = hole.value

            // Punch the hole precisely around the target's bounds.
            if (r.right - r.left > 1f && r.bottom - r.top > 1f) {
                val radius = 18.dp.toPx()
                // Caps the radius at half the shorter side so opposite corners never overlap; a
                // 20px-tall hole gets a 10px corner.
                val corner = minOf(radius, minOf(r.width, r.height) / 2f)
                drawRoundRect(
                    color = Color.Black,
                    topLeft = r.topLeft,
                    size = r.size,
                    cornerRadius = CornerRadius(corner),
                    blendMode = BlendMode.Clear,
                )
                // Cyan rim around the hole.
                drawRoundRect(
                    color = cyan,
                    topLeft = r.topLeft,
                    size = r.size,
                    cornerRadius = CornerRadius(corner),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // Expanding pulse ring.
                val reach = pulse.value * 12.dp.toPx()
                // The ring fades as it grows; at pulse 0.5 it sits 6dp out at alpha 0.275, and it
                // is invisible at full reach.
                val alpha = 0.55f * (1f - pulse.value)
                drawRoundRect(
                    color = cyan.copy(alpha = alpha),
                    topLeft = r.topLeft - Offset(reach, reach),
                    size = Size(r.width + reach * 2f, r.height + reach * 2f),
                    cornerRadius = CornerRadius(corner + reach),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }

        // Card vertical placement: below the hole when the target sits in the upper half,
        // above it otherwise; always clamped into the usable band; without a target it's centered.
        val insets = WindowInsets.safeDrawing
        val topInset = insets.getTop(density).toFloat() + with(density) { 12.dp.toPx() }
        val bottomInset = boxHeight - insets.getBottom(density) - with(density) { 12.dp.toPx() }
        val gap = with(density) { 14.dp.toPx() }
        val spotlight = target.value?.inflate(pad)
        val desiredY = when {
            // cardHeight is 0 until the first onSizeChanged, so the first placement treats the
            // card as zero-height and is corrected after measurement.
            spotlight == null -> (boxHeight - cardHeight.intValue) / 2f
            spotlight.center.y < boxHeight / 2f -> spotlight.bottom + gap
            else -> spotlight.top - gap - cardHeight.intValue
        }
        // The maxOf keeps the range non-empty when the card is taller than the usable band;
        // coerceIn throws if min exceeds max, and here the card pins to topInset instead.
        val clampedY = desiredY.coerceIn(topInset, maxOf(topInset, bottomInset - cardHeight.intValue))
        val cardY = animateFloatAsState(clampedY, spring(dampingRatio = 0.9f, stiffness = 400f), 0f, "y")

        val widthModifier = Modifier.widthIn(max = 440.dp).fillMaxWidth()
        val cardModifier = Modifier
            .align(Alignment.TopCenter)
            .offset { IntOffset(0, cardY.value.roundToInt()) }
            .padding(horizontal = 16.dp)
            .then(widthModifier)
            .onSizeChanged { cardHeight.intValue = it.height }
        // The slide starts a fifth of the card's height below; a 200px card starts 40px down.
        val enter = slideInVertically(tween(320, easing = FastOutSlowInEasing)) { it / 5 } +
            scaleIn(tween(320), initialScale = 0.94f)
        val exit = slideOutVertically(tween(200)) { it / 6 } +
            scaleOut(tween(200), targetScale = 0.96f)
        // animateEnterExit only works inside the AnimatedVisibility scope, so the card animates on
        // its own while the scrim shares the parent transition.
        Box(with(animatedVisibilityScope) { Modifier.then(cardModifier).animateEnterExit(enter = enter, exit = exit) }) {
            TourCard(tour = tour)
        }
    }
}

/**
 * Follows the current step's spot: on every frame its bounds in the window, moved into the
 * overlay's own coordinates, become [target], so the hole tracks the spot while it scrolls into
 * view. A step without a spot, or a spot not laid out, leaves no target.
 */
private suspend fun runTourHighlightEffect(
    tour: TourState,
    rootOffset: MutableState<Offset>,
    target: MutableState<Rect?>,
) {
    while (true) {
        val spot = tour.step?.spot?.let { tour.spots[it] }?.takeIf { it.isAttached }
        target.value = spot?.boundsInWindow()?.translate(-rootOffset.value)
        // The spot map is no snapshot state, so it is read again each frame; an endless loop like
        // the pulse, which tests' clocks do not wait for.
        withInfiniteAnimationFrameNanos { }
    }
}
