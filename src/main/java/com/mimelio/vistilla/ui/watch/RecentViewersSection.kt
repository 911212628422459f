/*
 * Lists the entries of analytics.recent in their given order, one row each. Every row shows an
 * avatar, the viewer's name, how long ago the view happened, and at the right either "Finished" or
 * how far they watched. The name falls back from viewerName to invitee and then to a fixed
 * placeholder.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.data.Analytics
import com.mimelio.vistilla.ui.components.Avatar
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.amber
import com.mimelio.vistilla.util.relativeTime
import com.mimelio.vistilla.util.timecode

/** "Recent viewers": who watched, when, and how far they got. */

@Composable
internal fun ColumnScope.RecentViewersSection(analytics: Analytics) {
                SectionLabel("Recent viewers")
                analytics.recent.forEach { v ->
                    Row(
                        modifier = Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Avatar always gets a non-null label: "Guest" when both names are
                        // missing. The visible title below uses its own placeholder instead.
                        val seenName = v.viewerName ?: v.invitee ?: "Guest"
                        // A missing hue defaults to 200. The avatar URL is passed through as is,
                        // possibly null.
                        Avatar(seenName, v.viewerHue ?: 200, v.viewerAvatarUrl, 32.dp)
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) makes the name column take all the width left over, which
                        // pushes the status text to the row's right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(v.viewerName ?: v.invitee ?: "Someone with the link", style = MaterialTheme.typography.titleSmall)
                            Text(
                                relativeTime(v.createdAt),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The completed flag takes precedence over watchedMs. A finished view
                        // shows "Finished" in the primary color, while an unfinished one shows its
                        // watched position as a timecode in amber.
                        Text(
                            if (v.completed) "Finished" else timecode(v.watchedMs),
                            style = MaterialTheme.typography.labelLarge,
                            color = if (v.completed) MaterialTheme.colorScheme.primary else amber,
                        )
                    }
                }
}
