/*
 * Draws a full-width rounded strip with an icon and one message. The isError flag picks both the
 * colours, error or primary container, and the matching icon.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.i18n.Text

/** A one-message strip: the error colours when [isError], the primary's otherwise. */
@Composable
fun StatusBanner(message: String, isError: Boolean = false, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // The container and its on-colour are chosen together, so the icon and text contrast with the
    // background.
    val container = if (isError) scheme.errorContainer else scheme.primaryContainer
    val onContainer = if (isError) scheme.onErrorContainer else scheme.onPrimaryContainer
    // The background is drawn before the padding, so the colour fills the whole rounded strip,
    // including the inset.
    Row(
        modifier
            .fillMaxWidth()
            .background(container, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ErrorOutline marks errors and Info everything else; with no contentDescription, screen
        // readers skip the icon and read the message.
        Icon(if (isError) Icons.Rounded.ErrorOutline else Icons.Rounded.Info, contentDescription = null, tint = onContainer)
        Spacer(Modifier.width(10.dp))
        Text(message, color = onContainer, style = MaterialTheme.typography.bodyMedium)
    }
}
