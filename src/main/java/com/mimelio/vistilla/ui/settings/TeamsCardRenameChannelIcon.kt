/*
 * Draws a 19 dp edit icon whose description names the channel to rename.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Team

@Composable
internal fun TeamsCardRenameChannelIcon(team: Team) {
    // It uses the onSurfaceVariant tint instead of the error tint of the delete icons, and it is 1
    // dp smaller than the delete channel icon.
    Icon(
        imageVector = Icons.Rounded.Edit,
        contentDescription = "Rename the channel ${team.name}",
        modifier = Modifier.size(19.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
