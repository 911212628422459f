/*
 * Shows an error-tinted removal icon whose glyph and description switch on isMe, choosing between
 * leaving the channel and removing the named member.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mimelio.vistilla.data.TeamMember

@Composable
internal fun memberRemoveIcon(isMe: Boolean, member: TeamMember) {
    // The second argument is the content description that screen readers announce.
    Icon(
        if (isMe) Icons.AutoMirrored.Rounded.Logout else Icons.Rounded.PersonRemove,
        if (isMe) "Leave this channel" else "Remove ${member.name}",
        tint = MaterialTheme.colorScheme.error
    )
}
