/*
 * Renders an ExoPlayer as a video picture with a control bar, either inline below the picture or,
 * in full screen, floating over it and hiding during undisturbed playback. VistillaPlayer creates
 * the state holders and passes the same ones to a listener on the player, to VistillaPlayerPicture
 * and to the bar, so changes in any of them reach the others. A polling loop copies position and
 * duration from the player into state, and Track draws that position. Track's tap and drag
 * gestures become fractions of the duration: a drag first feeds `scrubbing`, and on release the
 * fraction is turned into a seek through jumpTo. An activity counter, `poke`, restarts the
 * auto-hide timer whenever a control is used, and toggle and jump bump it too.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.Forward5
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay5
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.Comment
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.data.Segment
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.timecode
import kotlin.math.max
import kotlinx.coroutines.delay

/* ------------------------------------------------------------------ *
 * Video player with a glass control bar. In full screen the bar floats
 * over the picture and hides itself while playing; inline it sits
 * below the picture. The seek rail shows chapter segments and pins at
 * comment timecodes.
 * ------------------------------------------------------------------ */

internal val GlassInk = Color(0xFF14171E)
private val GlassInkSoft = Color(0x8C14171E)
private val Glass = Color(0xD9FFFFFF)           // bar background
private val Rail = Color(0x3814171E)            // unplayed rail
private val Cobalt = Color(0xFF2A7D94)          // played rail + thumb
private val Pin = Color(0xFFE5484D)             // comment ticks
internal val Badge = Color(0x850C0F16)
/**
 * Tapping the speed button moves to the next entry, so the order runs 1, 1.25, 1.5, 1.75 and 2,
 * then 0.75, then back to 1.
 */
private val SPEEDS = listOf(1f, 1.25f, 1.5f, 1.75f, 2f, 0.75f)

/** Seeks to [ms]; a non-seekable recording that is still being prepared only shows a toast. */
fun ExoPlayer.jumpTo(context: Context, ms: Long, play: Boolean = true) {
    // A target of 0 always seeks, and so does any target while the timeline is still empty. Only a
    // later position in a loaded, non-seekable item is refused, with no seek and no play.
    if (ms > 0 && !currentTimeline.isEmpty && !isCurrentMediaItemSeekable) {
        Toast.makeText(context, "This recording can't be jumped in yet: the server is still preparing it. Try again in a few minutes.", Toast.LENGTH_LONG).show()
        return
    }
    // With play = false the player is not told to play, so a paused player stays paused after the
    // seek.
    seekTo(ms); if (play) play()
}

/** Plays or pauses; after the end, play restarts from 0, because play() alone would stay at the end. */
internal fun toggle(player: ExoPlayer, endedState: MutableState<Boolean>, pokeState: MutableIntState) {
    // The ended flag takes priority over isPlaying, so the first tap after the end restarts
    // playback instead of pausing.
    if (endedState.value) { player.seekTo(0L); player.play() } else if (player.isPlaying) player.pause() else player.play()
    // Bumping the counter re-runs any effect keyed on it; in VistillaPlayer that is the auto-hide
    // effect, which shows the controls again.
    pokeState.intValue++
}

/** Seeks relative to the current position within the known duration and flashes the HUD. */
internal fun jump(
    player: ExoPlayer,
    durationState: MutableLongState,
    hudState: MutableState<Pair<ImageVector, String>?>,
    hudKeyState: MutableIntState,
    pokeState: MutableIntState,
    deltaMillis: Long,
) {
    // The target is clamped to the known duration. For example, at 3000 ms a delta of -5000 gives
    // -2000, which becomes 0. A negative duration clamps the upper bound to 0, so until a duration
    // is known every jump lands at 0.
    player.seekTo((player.currentPosition + deltaMillis).coerceIn(0L, max(durationState.longValue, 0L)))
    // A zero or negative delta shows the rewind icon. The label is read back from the player after
    // seekTo, not taken from the computed target.
    hudState.value = (if (deltaMillis > 0) Icons.Rounded.Forward5 else Icons.Rounded.Replay5) to timecode(player.currentPosition)
    // Incrementing the HUD key restarts the clearing delay even when the same icon and label are
    // shown twice in a row.
    hudKeyState.intValue++; pokeState.intValue++
}

/** Video surface with its control bar, floating in full screen and docked below otherwise. */
@Composable
fun VistillaPlayer(
    player: ExoPlayer,
    duration: Long,
    comments: List<Comment>,
    chapters: List<Chapter>,
    captions: List<Segment>,
    full: Boolean,
    onFull: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 16f / 9f,
    ctas: List<Cta> = emptyList(),
    notice: String? = null,
) {
    // Needed only so jumpTo can show its toast when a scrub is released.
    val ctx = LocalContext.current
    // The holders the picture shares; the delegates read and write the same state here.
    val playing = remember { mutableStateOf(player.isPlaying) }
    val isPlaying by playing
    val ended = remember { mutableStateOf(false) }
    val positionState = remember { mutableLongStateOf(player.currentPosition) }
    var position by positionState
    val durationState = remember { mutableLongStateOf(duration) }
    var dur by durationState
    val shown = remember { mutableStateOf(true) }
    var controlsShown by shown
    val poke = remember { mutableIntStateOf(0) }
    var activity by poke
    // Null when no drag is in progress; otherwise the fraction 0..1 of the duration under the
    // finger. While it is set, polling stops overwriting the position and the controls do not
    // auto-hide.
    var scrubbing by remember { mutableStateOf<Float?>(null) }
    // From the player's own speed, as the bar is composed anew when full screen toggles.
    var speedIdx by remember { mutableIntStateOf(SPEEDS.indexOf(player.playbackParameters.speed)) }
    val volumeState = remember { mutableFloatStateOf(player.volume) }
    val vol by volumeState
    val volumeOpen = remember { mutableStateOf(false) }
    var volOpen by volumeOpen
    // Captions start switched on.
    val cc = remember { mutableStateOf(true) }
    var ccOn by cc
    val hudState = remember { mutableStateOf<Pair<ImageVector, String>?>(null) }
    var hud by hudState
    // A zoom of 1 means unzoomed; in full screen the bar stays hidden at any other value.
    val zoomState = remember { mutableFloatStateOf(1f) }
    var zoom by zoomState
    val panState = remember { mutableStateOf(Offset.Zero) }
    var pan by panState

    // entering or leaving full screen resets the framing
    LaunchedEffect(full) {
        zoom = 1f
        pan = Offset.Zero
    }
    // Counter whose only job is to restart the HUD-clearing effect below each time the HUD is set.
    val hudKey = remember { mutableIntStateOf(0) }

    // Keyed on the player, so a different player gets a fresh listener. The listener receives the
    // same playing, ended and duration holders that the bar reads.
    DisposableEffect(player) {
        val listener = PlayerListener(playing, player, ended, durationState)
        player.addListener(listener)
        ListenerDisposable(player, listener)
    }

    // polls position and duration: every frame while playing, otherwise every 200 ms
    LaunchedEffect(player) {
        // Runs until the effect is cancelled, which happens when the player changes or the
        // composable leaves. The duration is accepted only when it is set and positive, so `dur`
        // keeps the parameter's value until the player knows better. withFrameMillis suspends
        // until the next frame, giving one update per frame while playing.
        while (true) {
            if (scrubbing == null) position = player.currentPosition
            if (player.duration != C.TIME_UNSET && player.duration > 0) dur = player.duration
            if (player.isPlaying) withFrameMillis { } else delay(200L)
        }
    }

    // any interaction shows the controls; they hide again after a while of undisturbed playback
    LaunchedEffect(activity, isPlaying, scrubbing, volOpen) {
        controlsShown = true
        if (isPlaying && scrubbing == null && !volOpen) {
            delay(2800L)
            controlsShown = false
        }
    }

    // Clears the HUD 700 ms after the most recent flash; a newer key cancels the older pending
    // clear.
    LaunchedEffect(hudKey.intValue) {
        if (hud != null) {
            delay(700L)
            hud = null
        }
    }

    // The picture with its gestures, zoom and pan, captions, the [notice] and the link chips.
    val pictureContent: @Composable BoxScope.() -> Unit = {
        VistillaPlayerPicture(
            player, notice, ctas, captions, full, zoomState, panState, durationState, hudState, hudKey, poke,
            volumeOpen, ended, playing, cc, positionState, shown,
        )
    }

    // The position shown while scrubbing is the fraction times the duration; for example, 0.25 of
    // 600000 ms is 150000 ms. On release the seek leaves the play state unchanged. `position` is
    // set before `scrubbing` is cleared, so the rail does not briefly snap back to the old
    // position before the next poll.
    val bar: @Composable () -> Unit = {
        Track(
            position = scrubbing?.let { (it * dur).toLong() } ?: position,
            duration = dur, comments = comments, chapters = chapters,
            scrubbing = scrubbing != null,
            onScrub = { scrubbing = it; activity++ },
            onRelease = {
                player.jumpTo(ctx, (it * dur).toLong(), play = false)
                position = player.currentPosition; scrubbing = null
            },
        )
        Row(
            Modifier.fillMaxWidth().background(Glass).padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // After the end, isPlaying is false, so the button shows Play, and toggle restarts
            // from 0.
            BarButton(
                if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (isPlaying) "Pause" else "Play",
            ) { toggle(player, ended, poke) }
            // Uses the same scrub formula as the Track call, so the label and the thumb agree
            // during a drag.
            Text(
                timecode(scrubbing?.let { (it * dur).toLong() } ?: position),
                color = GlassInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(" / ", color = GlassInkSoft, fontSize = 13.sp)
            Text(timecode(dur), color = GlassInkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // Takes up the spare width, pushing the remaining buttons to the right edge.
            Spacer(Modifier.weight(1f))
            // closed captions toggle, only when there are captions
            if (captions.isNotEmpty()) Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { ccOn = !ccOn; activity++ }
                    .padding(horizontal = 7.dp, vertical = 6.dp),
            ) {
                // When captions are off, the icon is dimmed and the underline shrinks to zero
                // width.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Rounded.ClosedCaption, "Captions", Modifier.size(20.dp),
                        tint = GlassInk.copy(alpha = if (ccOn) 1f else 0.62f),
                    )
                    Box(
                        Modifier.width(if (ccOn) 16.dp else 0.dp).height(2.dp)
                            .background(GlassInk, RoundedCornerShape(1.dp)),
                    )
                }
            }
            // speed cycles through SPEEDS
            Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // The modulo wraps the index, so from 0.75 (the last entry) the next tap
                        // returns to 1.
                        speedIdx = (speedIdx + 1) % SPEEDS.size
                        player.setPlaybackSpeed(SPEEDS[speedIdx]); activity++
                    }
                    .padding(horizontal = 9.dp, vertical = 8.dp),
            ) {
                // Whole speeds drop the decimal part, so 2f shows as "2×", while 1.25f shows as
                // "1.25×".
                Text(
                    "${SPEEDS[speedIdx].let { if (it % 1f == 0f) it.toInt().toString() else it.toString() }}×",
                    color = GlassInk, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
            // The icon shows muted only when the volume is exactly 0. Opening the slider is also
            // an auto-hide key, so the bar stays up while it is open.
            BarButton(if (vol == 0f) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp, "Sound") {
                volOpen = !volOpen; activity++
            }
            AnimatedVisibility(
                volOpen,
                enter = fadeIn(initialAlpha = 0f) + expandHorizontally(),
                exit = fadeOut(targetAlpha = 0f) + shrinkHorizontally(),
            ) {
                // inline volume level beside the icon
                BarVolumeSlider(player, volumeState, poke)
            }
            // Full screen is owned by the caller; the bar only asks for the opposite of the
            // current value.
            BarButton(
                if (full) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                "Full screen",
            ) { onFull(!full); activity++ }
        }
    }

    // In full screen the picture fills the black box and the bar is laid over its bottom edge. The
    // bar stays visible while paused, even after the auto-hide timer has cleared controlsShown.
    if (full) {
        Box(modifier.background(Color.Black).clipToBounds()) {
            pictureContent()
            // Enter and exit slide by a quarter of the bar's height, together with the fade.
            AnimatedVisibility(
                visible = zoom == 1f && (controlsShown || !isPlaying), // hidden while zoomed
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                enter = fadeIn(initialAlpha = 0f) + slideInVertically { it / 4 },
                exit = fadeOut(targetAlpha = 0f) + slideOutVertically { it / 4 },
            ) { Column(Modifier.fillMaxWidth()) { bar() } }
        }
    } else {
        // Inline: the picture at its aspect ratio with the bar below it.
        Column(modifier.background(Color.Black), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The picture keeps the given aspect ratio, and clipToBounds keeps zoomed or panned
            // content inside this box.
            Box(Modifier.fillMaxWidth().aspectRatio(aspectRatio).clipToBounds().tourSpot("picture")) {
                pictureContent()
            }
            // This branch never reads controlsShown, so inline the bar is always visible.
            Column(Modifier.fillMaxWidth().background(Glass).tourSpot("bar"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { bar() }
        }
    }
}

/**
 * A 40 dp circular touch target around a 22 dp icon.
 */
@Composable
private fun BarButton(vector: ImageVector, description: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, description, Modifier.size(22.dp), tint = GlassInk)
    }
}

/** Seek rail: one segment per chapter, pins at comment timecodes and a thumb; tap or drag to seek. */
@Composable
private fun Track(
    position: Long,
    duration: Long,
    comments: List<Comment>,
    chapters: List<Chapter>,
    scrubbing: Boolean,
    onScrub: (Float) -> Unit,
    onRelease: (Float) -> Unit,
) {
    val density = LocalDensity.current
    var width by remember { mutableFloatStateOf(1f) }
    // The last drag fraction, kept because the end and cancel callbacks receive no position of
    // their own.
    var last by remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .pointerInput(duration) {
                width = size.width.toFloat()
                // A tap seeks at once through onRelease and skips onScrub. The x position is
                // divided by the width and clamped, so taps at the very edges give 0 or 1.
                detectTapGestures { offset -> onRelease((offset.x / size.width).coerceIn(0f, 1f)) }
            }
            .pointerInput(duration) {
                // The drag start and every move report a fraction to onScrub, and both end and
                // cancel commit the last one, so a cancelled drag still seeks. For example, x =
                // 100 on a 400 px rail gives 0.25. Both detectors are keyed on duration, so they
                // restart when it changes.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        last = (offset.x / size.width).coerceIn(0f, 1f); onScrub(last)
                    },
                    onDragEnd = { onRelease(last) },
                    onDragCancel = { onRelease(last) },
                ) { change, _ ->
                    last = (change.position.x / size.width).coerceIn(0f, 1f); onScrub(last)
                }
            },
    ) {
        val railWidth = constraints.maxWidth
        // The floor of 1 keeps every division below finite while the duration is 0 or unknown.
        val end = duration.coerceAtLeast(1L)
        Canvas(Modifier.fillMaxSize()) {
            val dur = end.toFloat()
            // The rail's centre line sits 14 dp above the bottom, leaving the upper part of the
            // box for the comment pins.
            val centre = size.height - 14.dp.toPx()
            // The rail thickens while a drag is in progress.
            val thickness = (if (scrubbing) 6 else 4).dp.toPx()
            val gap = 2.dp.toPx()

            // glass well behind the rail
            drawRect(Glass, Offset(0f, centre - gap), Size(size.width, size.height - centre + gap))

            // One rounded segment per chapter; only joins open the gap.
            val edges = listOf(0L) + chapters.map { it.timecodeMs }.filter { it in 1..<end }.sorted() + end
            // Example: on a 300 px rail, a position of 30000 ms out of 120000 ms gives 75 px
            // played.
            val played = size.width * position / dur
            // Chapter timecodes strictly inside 0 and end are kept, sorted and bracketed by 0 and
            // end. Chapters at 0, 40000 and 90000 with an end of 120000 give edges 0, 40000, 90000
            // and 120000, so three segments; the chapter at 0 is dropped to avoid a duplicate
            // edge.
            edges.zipWithNext().forEach { (a, b) ->
                val x0 = size.width * a / dur + if (a > 0) gap / 2 else 0f
                // Each inner join pulls in both neighbouring segment ends by half a gap, making
                // one full gap between segments, while the outer ends stay flush with the rail.
                val x1 = size.width * b / dur - if (b < end) gap / 2 else 0f
                drawRoundRect(Rail, Offset(x0, centre - thickness / 2), Size(x1 - x0, thickness), CornerRadius(thickness / 2))
                // Segments fully behind the playhead are filled completely; the one containing it
                // is filled only up to `played`.
                if (played > x0) drawRoundRect(
                    Cobalt, Offset(x0, centre - thickness / 2),
                    Size(minOf(played, x1) - x0, thickness), CornerRadius(thickness / 2),
                )
            }

            // Comments without a timecode are skipped, and several comments at the same
            // millisecond share one pin. The pin's stem uses the gap width as its stroke. Pins are
            // drawn after the segments and before the thumb, so the thumb covers them.
            comments.mapNotNull { it.timecodeMs }.distinct().forEach { ms ->
                val x = size.width * ms / dur
                val top = centre - 16.dp.toPx()
                drawLine(Pin, Offset(x, top + 5.dp.toPx()), Offset(x, centre - gap), gap)
                drawCircle(Pin, 4.5f.dp.toPx(), Offset(x, top + 4.dp.toPx()))
                drawCircle(Color.White, 1.6f.dp.toPx(), Offset(x, top + 4.dp.toPx()))
            }

            val radius = (if (scrubbing) 8 else 6).dp.toPx()
            // The thumb is clamped so the whole circle stays on the rail; at position 0 its centre
            // sits one radius in from the left.
            val thumb = played.coerceIn(radius, size.width - radius)
            drawCircle(Color.White, radius, Offset(thumb, centre))
            drawCircle(Cobalt, radius, Offset(thumb, centre), style = Stroke(2.dp.toPx()))
        }
    }
}

/** Thin horizontal slider; reports a fraction in 0..1 on tap or drag. */
@Composable
internal fun ThinSlider(fraction: Float, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Converts an x position within width w into a clamped fraction. The slider keeps no value of
    // its own, so the caller must pass the new fraction back in as `fraction`.
    val set = { x: Float, w: Float -> onChange((x / w).coerceIn(0f, 1f)) }
    Canvas(
        modifier
            .height(28.dp)
            .pointerInput(Unit) { detectTapGestures { offset -> set(offset.x, size.width.toFloat()) } }
            .pointerInput(Unit) {
                // Each drag change is consumed before reporting, unlike Track's drag.
                detectHorizontalDragGestures { change, _ -> change.consume(); set(change.position.x, size.width.toFloat()) }
            },
    ) {
        val radius = 7.dp.toPx()
        // The track is inset by the thumb radius so the thumb never leaves the canvas. For
        // example, with a width of 200 px and a radius of 14 px, a fraction of 0.5 gives 14 + 172
        // × 0.5 = 100.
        val x = radius + (size.width - radius * 2) * fraction.coerceIn(0f, 1f)
        val thickness = 4.dp.toPx()
        val mid = size.height / 2
        drawLine(Rail, Offset(radius, mid), Offset(size.width - radius, mid), thickness, StrokeCap.Round)
        drawLine(Cobalt, Offset(radius, mid), Offset(x, mid), thickness, StrokeCap.Round)
        drawCircle(Cobalt, radius, Offset(x, mid))
    }
}
