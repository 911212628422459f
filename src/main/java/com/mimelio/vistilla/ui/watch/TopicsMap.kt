/*
 * Renders a video's topics as a coloured timeline bar plus a list of tappable topic cards, all
 * driven by the current playback position. TopicsMap cleans and orders the topics, turns them into
 * contiguous Span ranges ending at the next topic's start or the video's duration, and finds which
 * span contains positionMs. That span list and index feed both the bar and the cards, so the two
 * highlight the same topic. Tapping a card calls seek with the span's start. TopicCard, NowPlaying
 * and length only format what TopicsMap has already computed.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mimelio.vistilla.data.Topic
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.I18n
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.timecode

import kotlin.math.roundToLong

/** Identity colours handed out to topics in order, cycling when there are more topics. */
private val TOPIC_TONES = listOf(
    Color(0xFF2A9DB0),
    Color(0xFF4F6FE8),
    Color(0xFF8A63E6),
    Color(0xFFD65B8F),
    Color(0xFFE0913A),
    Color(0xFF3AA57A),
    Color(0xFF1F8FD0),
    Color(0xFFB8579F),
)

/**
 * Topics for the whole video as one continuous map: a timeline bar partitioned
 * by colour, and a numbered card per topic. Each card leads with its identity
 * colour, numeral and time range, states its subject, seeks to its start when
 * tapped and is highlighted while its span is playing.
 */
@Composable
fun TopicsMap(
    topics: List<Topic>,
    durationMs: Long,
    positionMs: Long,
    seek: (Long) -> Unit,
) {
    // Blank-titled topics are dropped, and a missing timecode sorts as 0. Because sortedBy is
    // stable, topics with equal timecodes keep their input order.
    val sorted = topics
        .filter { it.title.isNotBlank() }
        .sortedBy { it.timecodeMs ?: 0L }
    // Nothing is drawn for fewer than two usable topics or an unknown or zero duration, so every
    // span below has a positive duration to end at.
    if (sorted.size < 2 || durationMs <= 0L) return

    // Each span runs from its topic's start to the next topic's start, and the last one runs to
    // durationMs. For example, timecodes 0, 60000 and 150000 with duration 200000 give 0–60000,
    // 60000–150000 and 150000–200000.
    val spans = sorted.mapIndexed { index, topic ->
        val start = (topic.timecodeMs ?: 0L).coerceAtLeast(0L)
        // A topic timed past the duration gets end == start, an empty span that positionMs can
        // never fall inside.
        val end = (sorted.getOrNull(index + 1)?.timecodeMs ?: durationMs).coerceAtLeast(start)
        // Colours cycle by index, so the ninth topic (index 8) reuses the first tone.
        Span(topic, start, end, TOPIC_TONES[index % TOPIC_TONES.size])
    }
    // Ends are exclusive, so now is -1 when positionMs equals durationMs or lies outside every
    // span. In that case no card is highlighted.
    val now = spans.indexOfFirst { positionMs >= it.start && positionMs < it.end }
    val playhead = MaterialTheme.colorScheme.onSurface

    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Topics")
            Spacer(Modifier.width(8.dp))
            // The header shows the topic count and the formatted total duration.
            Text(
                "${spans.size} · ${timecode(durationMs)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
        Spacer(Modifier.height(10.dp))

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.6f))
                .padding(3.dp),
        ) {
            // The bar gets the same spans and now index as the cards, so both agree on which topic
            // is playing.
            TopicsMapContent(positionMs, durationMs, playhead, spans, now, seek)()
        }

        Spacer(Modifier.height(12.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A tap seeks to span.start, which is the clamped start, not the raw timecode.
            spans.forEachIndexed { index, span ->
                TopicCard(index, span, playing = index == now) { seek(span.start) }
            }
        }
    }
}

@Composable
private fun TopicCard(index: Int, span: Span, playing: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    val outline = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
    val cardSurface = MaterialTheme.colorScheme.onSurface
    // The time text uses the topic tone pulled 35% toward onSurface, so it stays tinted but reads
    // against the card.
    val ink = lerp(span.tone, cardSurface, 0.35f)
    // IntrinsicSize.Min gives the row a bounded height, so the side stripe's fillMaxHeight matches
    // the content column. Clipping before the background and clickable keeps the gradient and the
    // touch ripple inside the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(span.tone.copy(alpha = if (playing) 0.16f else 0.08f), Color.Transparent),
                ),
            )
            .border(
                width = if (playing) 1.5.dp else 1.dp,
                color = if (playing) span.tone else outline,
                shape = shape,
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The vertical padding shortens the stripe by 16dp at the top and bottom, and only its
        // outer corners are rounded.
        Box(
            Modifier
                .padding(vertical = 16.dp)
                .width(4.dp)
                .fillMaxHeight()
                .background(span.tone, RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp)),
        )

        Column(
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brush.linearGradient(listOf(span.tone, lerp(span.tone, Color.Black, 0.32f)))),
                    contentAlignment = Alignment.Center,
                ) {
                    // The position is shown one-based and zero-padded to two digits: index 0 shows
                    // "01", index 11 shows "12".
                    Text(
                        (index + 1).toString().padStart(2, '0'),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        AnnotatedString(span.topic.title),
                        color = cardSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The Unicode left-to-right isolate and pop characters keep the "start –
                        // end" range in left-to-right order inside right-to-left layouts.
                        Text(
                            "\u2066${timecode(span.start)} \u2013 ${timecode(span.end)}\u2069",
                            color = ink,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                        )
                        // The pill shows the span's duration, formatted by length.
                        Text(
                            length(span.end - span.start),
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The pulsing marker comes after the weighted column, so it sits at the far end of
                // the header row, and it appears only on the playing card.
                if (playing) NowPlaying(span.tone)
            }

            // The description block is left out entirely when about is blank, so no empty gap
            // appears.
            if (span.topic.about.isNotBlank()) {
                Text(
                    AnnotatedString(span.topic.about),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 22.sp,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Box(Modifier.fillMaxWidth().height(1.dp).background(span.tone.copy(alpha = 0.25f)))
            // This label has no click handler of its own. The tap goes through the whole card's
            // clickable, which seeks to the same start.
            Text(
                "▶  Play from ${timecode(span.start)}",
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun NowPlaying(color: Color) {
    // Alpha moves from 0.35 to 1 over 800ms and then back, so one full pulse takes 1.6 seconds and
    // keeps running while the card shows NowPlaying.
    val pulse by rememberInfiniteTransition(label = "now").animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "pulse",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color.copy(alpha = pulse)))
        Spacer(Modifier.width(5.dp))
        Text("Now", color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
}

/** Human length for a span: whole minutes when it rounds to at least one, otherwise seconds (at least 1). */
private fun length(ms: Long): String {
    // roundToLong rounds halves up: 90000 ms becomes 1.5 and then "2 min", and 30000 ms becomes
    // 0.5 and then "1 min".
    val minutes = (ms / 60_000.0).roundToLong()
    // Below half a minute it falls back to whole seconds, floored: 29000 ms gives "29 s". Anything
    // under one second, including 0, gives "1 s".
    val text = if (minutes >= 1) "$minutes min" else "${(ms / 1000).coerceAtLeast(1)} s"
    // The composed string, number included, is passed to I18n.tr as a whole.
    return I18n.tr(text)
}
