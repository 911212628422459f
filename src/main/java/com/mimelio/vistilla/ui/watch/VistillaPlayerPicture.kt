/*
 * Draws the video player area as layers stacked in the caller's Box, where later children draw on
 * top and receive touches first. The layers are an inflated PlayerView moved and scaled by the
 * shared zoom and pan state, a gesture layer, and overlays: a play/replay button, a notice card, a
 * HUD ping, link chips and a caption line. The caller owns every state holder. This code reads
 * them to choose which overlays show and writes ended and poke from the play button. The play
 * button hides while the HUD ping or the link chips are visible, so it never sits on top of them.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.mimelio.vistilla.R
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.data.Segment
import com.mimelio.vistilla.ui.i18n.Text

/**
 * Player surface: PlayerView, full-screen gesture layer, play/replay button, notice card,
 * transient HUD pings, end-of-feature link chips and captions.
 */
@Composable
internal fun BoxScope.VistillaPlayerPicture(
    player: ExoPlayer,
    notice: String?,
    links: List<Cta>,
    captions: List<Segment>,
    full: Boolean,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    duration: MutableLongState,
    hud: MutableState<Pair<ImageVector, String>?>,
    hudKey: MutableIntState,
    poke: MutableIntState,
    volumeOpen: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    cc: MutableState<Boolean>,
    position: MutableLongState,
    shown: MutableState<Boolean>,
) {
    // The factory inflates the view once, and update runs on recomposition. Zoom and pan are
    // applied as scale and translation of the whole PlayerView, not of the video inside it.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            (LayoutInflater.from(ctx).inflate(R.layout.player_view, null) as PlayerView).apply {
                // The player is assigned again in update, so the view follows a different
                // ExoPlayer instance if one is passed later.
                this.player = player
            }
        },
        update = { it.player = player; it.scaleX = zoom.floatValue; it.scaleY = zoom.floatValue; it.translationX = pan.value.x; it.translationY = pan.value.y },
    )
    // Full-screen gesture layer, added after the PlayerView so it receives the touches first:
    // pan/zoom plus playback navigation.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { zoomPanGestures(zoom, pan) }
            .pointerInput(Unit) {
                // Both pointerInput blocks are keyed on Unit, so they are not restarted when
                // arguments change. They keep the player and state objects captured at first
                // composition.
                tapGestures(player, duration, hud, hudKey, poke, volumeOpen, ended)
            },
    )
    // Centered play / replay button while paused, unless the link chips are showing.
    AnimatedVisibility(
        visible = notice == null && !playing.value && hud.value == null && !(ended.value && links.isNotEmpty()),
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn() + scaleIn(initialScale = 0.9f),
        exit = fadeOut() + scaleOut(targetScale = 0.9f),
    ) {
        // The 50 in RoundedCornerShape is a percentage, so the button becomes a pill or circle
        // whatever its measured size.
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the label resumes from the current position. After the end it restarts from
            // zero instead.
            Text(if (ended.value) "↺ Replay" else "▶", color = Color.White, fontSize = 15.sp, modifier = Modifier.clickable {
                // Seeking before play avoids resuming at the end. Clearing ended also hides the
                // link chips and switches the label back to the play symbol.
                if (ended.value) { player.seekTo(0); ended.value = false }
                // The poke counter is bumped on every tap, whether it resumes or restarts.
                player.play(); poke.intValue++
            })
        }
    }
    // "Back soon" card showing the notice text.
    if (notice != null) {
        // This card shows whenever notice is non-null. The play button is hidden in that case, but
        // the HUD ping is not gated by notice and can appear over the card.
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black.copy(alpha = 0.66f))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
        ) {
            Text("Back soon", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(text = notice, color = Color.White.copy(alpha = 0.86f), fontSize = 13.sp,
                textAlign = TextAlign.Center, lineHeight = 19.sp)
        }
    }
    // Transient HUD ping.
    AnimatedVisibility(
        visible = hud.value != null,
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn() + scaleIn(initialScale = 0.86f),
        exit = fadeOut() + scaleOut(targetScale = 0.86f),
    ) {
        Row(
            Modifier.clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.62f))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The state is read once into a local so both the icon and the text come from the same
            // pair. During the exit animation hud is already null, so the Row fades out empty.
            val current = hud.value
            if (current != null) {
                // A null content description leaves only the text for accessibility services.
                Icon(current.first, null, tint = Color.White, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(current.second, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // End-of-feature link chips.
    AnimatedVisibility(
        visible = ended.value && links.isNotEmpty(),
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(), exit = fadeOut(),
    ) {
        // The context is captured during composition because CompositionLocal values cannot be
        // read inside the onClick lambda.
        val ctaContext = LocalContext.current
        Row(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            // Each chip opens its URL in a new task, then stops playback. If startActivity throws,
            // for example when no app handles the URL, runCatching swallows the error and
            // player.stop() is skipped.
            links.forEach { cta ->
                AssistChip(
                    onClick = { runCatching { ctaContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cta.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); player.stop() } },
                    label = { Text(cta.label, maxLines = 1, softWrap = false) },
                )
                // A spacer follows every chip, including the last one.
                Spacer(Modifier.width(8.dp))
            }
        }
    }
    // Closed-caption line: the cue covering the current position (kept 400 ms past its end),
    // anchored near the bottom and lifted when the controls show in full screen.
    if (cc.value) {
        // Example: a cue spanning 1000–3000 ms still shows at position 3300 (3300 < 3400) and
        // disappears at 3400. When cues overlap, lastOrNull picks the later one in list order. An
        // empty list yields null and nothing is drawn.
        val cur = captions.lastOrNull { it.startMs <= position.longValue && position.longValue < it.endMs + 400 }?.text
        // Bottom padding is 66 dp in full screen with controls shown, 16 dp in full screen without
        // them, and 8 dp otherwise. Text size grows from 14 to 20 sp in full screen.
        if (cur != null) Box(
            Modifier.align(Alignment.BottomCenter)
                .padding(start = 14.dp, end = 14.dp, bottom = if (full && shown.value) 66.dp else if (full) 16.dp else 8.dp),
            contentAlignment = Alignment.TopStart,
        ) { Text(cur, color = Color.White, fontSize = if (full) 20.sp else 14.sp, textAlign = TextAlign.Center,
            lineHeight = if (full) 26.sp else 19.sp, modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xD9101418)).padding(horizontal = 9.dp, vertical = 4.dp)) }
    }
}
