/*
 * Draws an outlined delete icon in the theme's error color, described as deleting the named team.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mimelio.vistilla.data.Org

@Composable
internal fun TeamsCardDeleteTeamIcon(org: Org) {
    // No size modifier is passed, so Icon's default size applies.
    Icon(
        imageVector = Icons.Rounded.DeleteOutline,
        contentDescription = "Delete the team ${org.name}",
        tint = MaterialTheme.colorScheme.error,
    )
}
