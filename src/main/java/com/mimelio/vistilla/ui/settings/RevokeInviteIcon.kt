/*
 * Draws the error-tinted block icon for revoking an invite; its content description names the
 * invite's email, so screen readers can tell one revoke button from another.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mimelio.vistilla.data.Invite

@Composable
private fun revokeInviteIcon(invite: Invite) {
    Icon(
        Icons.Rounded.Block,
        "Revoke the invite to ${invite.email}",
        tint = MaterialTheme.colorScheme.error
    )
}
