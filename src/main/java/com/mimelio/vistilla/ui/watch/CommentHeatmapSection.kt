/*
 * Draws a bottom-aligned row of equal-width bars, one per value in the analytics comment heatmap,
 * each as tall as its count relative to the largest count. Buckets with no comments still get a
 * short bar, drawn in a muted surface color, while any positive count uses the primary color.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.data.Analytics
import com.mimelio.vistilla.ui.components.SectionLabel

/** "Where people commented": one bar per comment-heatmap bucket, scaled to the busiest bucket. */
@Composable
internal fun ColumnScope.CommentHeatmapSection(analytics: Analytics) {
                SectionLabel("Where people commented")
                Spacer(Modifier.height(10.dp))
                val heat = analytics.commentHeatmap
                // An empty list gives null and falls back to 1. coerceAtLeast(1) also lifts an
                // all-zero list to 1, so the division below never divides by zero.
                val maxHeat = (heat.maxOrNull() ?: 1).coerceAtLeast(1)
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Each bar takes weight(1f), so the bars split the width left after the 4dp
                    // gaps equally. The Row is fixed at 56dp, so the height fraction maps onto at
                    // most 56dp.
                    heat.forEach { v ->
                        val hot = v > 0
                        // The height fraction runs from 0.12 to 1.0, so empty buckets stay visible
                        // as stubs. For example, with maxHeat 8, v 2 gives 0.12 + 0.88 * 2 / 8 =
                        // 0.34, v 8 gives 1.0, and v 0 gives 0.12.
                        val h = 0.12f + 0.88f * v / maxHeat
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(h)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (hot) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.surfaceContainerHigh
                                )
                        )
                    }
                }
}
