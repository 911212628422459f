/*
 * Runs a guided tour over a Compose screen. TourHost provides a TourState through LocalTour and
 * draws TourOverlay on top of the app content. Elements marked with tourSpot store their layout
 * coordinates in the tour's spots map under a name, and each scrolls itself into view when the
 * current step names it. The overlay is shown only while the tour is running. TourCard reads the
 * step index and list to show a counter, a progress bar and the animated step text, and its
 * buttons call back into the state to move or end the tour.
 */
package com.mimelio.vistilla.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.LocalExtras

/**
 * Scrolls the spot into view only while it is the lit one.
 */
private suspend fun bringTourSpotIntoView(
    isMineSpot: Boolean,
    scrollRequester: BringIntoViewRequester,
) {
    // The caller relaunches this whenever the active flag flips. A false launch returns at once,
    // so only a spot becoming the lit one asks its scrollable parents to reveal it.
    if (isMineSpot) scrollRequester.bringIntoView()
}

/**
 * Its spot name "tour" is the one TourButton registers, so a tour that includes this step lights
 * the help button.
 */
val tourAgainStep = TourStep(
    title = "This tour, again",
    body = "Tap ? any time to see this tour again.",
    icon = Icons.AutoMirrored.Rounded.HelpOutline,
    spot = "tour",
)

/**
 * Without keys, the same TourState survives recompositions of the caller. It is lost when the
 * caller leaves the composition.
 */
@Composable
fun rememberTour(): TourState = remember { TourState() }

/**
 * The default of null makes tourSpot a no-op anywhere outside a TourHost.
 */
val LocalTour: ProvidableCompositionLocal<TourState?> = compositionLocalOf { null }

/**
 * Registers this element as the tour target [name]: its coordinates are kept in the
 * tour's spot map, and it is scrolled into view while its step is showing.
 */
fun Modifier.tourSpot(name: String): Modifier = composed {
    // With no tour provided, the element gets a plain Modifier: no registration, no scrolling.
    val tour = LocalTour.current ?: return@composed Modifier
    // Each element instance keeps one requester across recompositions, tied to the
    // bringIntoViewRequester modifier below.
    val requester = remember { BringIntoViewRequester() }
    // Holds the coordinates this instance registered, so disposal only removes its own entry.
    val coords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Keyed on tour and name, so renaming the spot or swapping the tour disposes the old
    // registration before the new one is used.
    // Another element may have registered the same name since; disposal only drops the entry if
    // it still holds this instance's coordinates.
    DisposableEffect(tour, name) { TourSpotDisposable(coords, tour, name) }
    // True only while the tour runs and the current step's spot equals this name. A null step
    // gives false.
    val active = tour.running && tour.step?.spot == name
    // Keyed on the flag, so the scroll happens once per activation instead of on every
    // recomposition.
    LaunchedEffect(active) { bringTourSpotIntoView(active, requester) }
    Modifier
        .bringIntoViewRequester(requester)
        .onGloballyPositioned {
            // Every layout pass overwrites both the local record and the map entry, so the map
            // holds the latest coordinates. If two elements share a name, the one positioned last
            // wins.
            coords[0] = it
            tour.spots[name] = it
        }
}

@Composable
fun TourButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // This name must match the spot of tourAgainStep.
    FilledTonalIconButton(onClick = onClick, modifier = modifier.tourSpot("tour")) {
        Icon(Icons.AutoMirrored.Rounded.HelpOutline, contentDescription = "Show tour")
    }
}

@Composable
fun TourHost(tour: TourState, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Content and overlay both sit inside the provider, so every tourSpot in the content finds
    // this tour.
    CompositionLocalProvider(LocalTour provides tour) {
        Box(modifier.fillMaxSize()) {
            content()
            // Coming after the content in the same Box, the overlay draws above it.
            TourOverlay(tour)
        }
    }
}

@Composable
private fun TourOverlay(tour: TourState) {
    // Back ends the tour only while it runs. Otherwise the press passes to other handlers.
    BackHandler(enabled = tour.running) { tour.end() }
    AnimatedVisibility(
        visible = tour.running,
        enter = fadeIn(tween(220)),
        exit = fadeOut(tween(200)),
    ) {
        // The spotlight scrim and the caption card; the card animates in this scope.
        val content = remember(tour, this) { TourOverlayContent(tour, this) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Calls the overlay's invoke with the BoxWithConstraints scope as its receiver, which
            // gives it access to the full-screen constraints.
            with(content) { this@BoxWithConstraints.invoke() }
        }
    }
}

@Composable
internal fun TourCard(tour: TourState) {
    val count = tour.steps.size
    // With 4 steps, last is true at index 3. With no steps, count - 1 is -1, so no real index
    // counts as last.
    val last = tour.index == count - 1
    val dark = LocalExtras.current.dark
    // Sets the progress fraction to (index + 1) / count. For example, index 1 of 4 gives 0.5.
    // coerceAtLeast(1) keeps an empty step list from dividing by zero.
    val filled by animateFloatAsState(
        targetValue = (tour.index + 1f) / count.coerceAtLeast(1),
        animationSpec = tween(360, easing = FastOutSlowInEasing),
        label = "filled",
    )
    Surface(
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = 18.dp,
        border = BorderStroke(
            1.dp,
            if (dark) Color.White.copy(alpha = 0.08f)
            else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
        ),
    ) {
        Column(Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${tour.index + 1} of $count",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Skip is offered on every step except the last. There a 40dp spacer holds the
                // row's height in its place.
                if (!last) {
                    TextButton(
                        onClick = tour::end,
                        contentPadding = PaddingValues(horizontal = 10.dp),
                    ) {
                        Text("Skip")
                    }
                } else {
                    Spacer(Modifier.height(40.dp))
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                        RoundedCornerShape(2.dp),
                    )
            ) {
                // The filled bar takes the animated fraction of the track's width.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(filled)
                        .background(LocalExtras.current.primaryGradient, RoundedCornerShape(2.dp))
                )
            }
            Spacer(Modifier.height(16.dp))
            // Keyed on the index, so each step change swaps the content. Going 1 to 2 gives
            // direction 1: the new step slides in from a quarter width to the right while the old
            // one leaves to the left. Going 2 to 1 mirrors this. SizeTransform without clipping
            // lets the card resize between steps of different lengths without cutting them off.
            AnimatedContent(
                targetState = tour.index,
                transitionSpec = {
                    // Slide toward the direction of travel through the steps.
                    val direction = if (targetState > initialState) 1 else -1
                    (slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { direction * it / 4 } +
                        fadeIn(tween(280))) togetherWith
                        (slideOutHorizontally(tween(200)) { -direction * it / 4 } +
                            fadeOut(tween(160))) using
                        SizeTransform(clip = false)
                },
                label = "step",
            ) { index ->
                val step = tour.steps[index]
                Column {
                    Icon(step.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(10.dp))
                    Text(step.title, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        step.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back appears only after the first step.
                if (tour.index > 0) {
                    OutlinedButton(
                        onClick = tour::back,
                        shape = RoundedCornerShape(50),
                        contentPadding = PaddingValues(start = 14.dp, end = 18.dp),
                    ) {
                        Text("Back")
                    }
                }
                // The weighted spacer pushes the main button to the end of the row, whether or not
                // Back is shown.
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = tour::next,
                    shape = RoundedCornerShape(50),
                    contentPadding = PaddingValues(start = 20.dp, end = 16.dp),
                ) {
                    // Only the label changes on the last step. The button still calls tour::next.
                    Text(if (last) "Done" else "Next")
                }
            }
        }
    }
}
