/*
 * Renders a timeline strip of topic spans with a playhead, taking every input from the constructor
 * and the width from the enclosing BoxWithConstraintsScope. Each span becomes a weighted box in a
 * Row with a gradient of its tone. It shows its 1-based number when wide enough and seeks to its
 * start when clicked. The span at index now is drawn solid and darker, while the others are faded.
 * A 2dp line then marks positionMs/durationMs of the full width, and it is drawn after the Row so
 * it sits on top.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimelio.vistilla.ui.i18n.Text
import kotlin.math.roundToLong

internal class TopicsMapContent(
    private val positionMs: Long,
    private val durationMs: Long,
    private val ink: Color,
    private val spans: List<Span>,
    private val now: Int,
    private val seek: (Long) -> Unit,
) {
    @Composable
    context(scope: BoxWithConstraintsScope) operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            spans.forEachIndexed { index, span ->
                val current = index == now
                // Weight is the span length in ms, raised to at least 1.2% of the duration so
                // short spans stay visible and tappable: with a 100000 ms duration, a 300 ms span
                // gets weight 1200. The Row sizes boxes by each weight's share of the summed
                // weights.
                val weight = (span.end - span.start).coerceAtLeast((durationMs * 0.012).roundToLong())
                val fill =
                    if (current) {
                        Brush.linearGradient(
                            listOf(span.tone, lerp(span.tone, Color.Black, 0.28f))
                        )
                    } else {
                        Brush.linearGradient(
                            listOf(span.tone.copy(alpha = 0.34f), span.tone.copy(alpha = 0.16f))
                        )
                    }
                Box(
                    Modifier
                        .weight(weight.toFloat())
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(fill)
                        .clickable { seek(span.start) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Estimates the box width as the weight's share of durationMs times maxWidth,
                    // ignoring spacing: at 360dp with weight 6000 of 100000 that gives 21.6dp, so
                    // the number is shown.
                    if (scope.maxWidth * (weight.toFloat() / durationMs) > 18.dp) {
                        Text(
                            (index + 1).toString(),
                            color = if (current) Color.White else lerp(span.tone, ink, 0.3f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
        val fraction = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        // Subtracting 1dp centres the 2dp line on the position.
        Box(
            Modifier.offset(x = scope.maxWidth * fraction - 1.dp)
                .width(2.dp)
                .fillMaxHeight()
                .background(ink, RoundedCornerShape(2.dp))
        )
    }
}
