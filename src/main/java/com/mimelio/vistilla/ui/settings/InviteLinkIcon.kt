/*
 * Wraps an invite so its link icon can be drawn later by calling the instance like a composable,
 * with a description naming the invitee's email.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.mimelio.vistilla.data.Invite

internal class InviteLinkIcon(private val invite: Invite) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Rounded.Link,
            contentDescription = "Copy the link for ${invite.email}",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
