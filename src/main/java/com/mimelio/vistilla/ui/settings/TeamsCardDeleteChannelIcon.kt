/*
 * Draws a 20 dp outlined delete icon in the theme's error color for one channel.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Team

@Composable
internal fun TeamsCardDeleteChannelIcon(team: Team) {
    // The channel's name goes into the content description, so accessibility services can tell
    // apart the icons for different channels.
    Icon(
        imageVector = Icons.Rounded.DeleteOutline,
        contentDescription = "Delete the channel ${team.name}",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}
