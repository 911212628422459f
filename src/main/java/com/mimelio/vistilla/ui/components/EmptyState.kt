/*
 * Draws a centred placeholder column for an empty list. A 64 dp disc of faint primary colour holds
 * a 30 dp primary icon, followed by a title and a muted body line, all centred and spaced 10 dp
 * apart.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.i18n.Text

/** What a list shows when it has nothing: an icon in a tinted disc, a title and a line of help. */
@Composable
fun EmptyState(icon: ImageVector, title: String, body: String) {
    // The padding keeps the message 32 dp from the sides and 48 dp from the list's top and bottom.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The disc uses the primary colour at 12% alpha, so it tints rather than fills.
        Box(
            Modifier.size(64.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With a null contentDescription, accessibility services skip the icon and read the
            // title and body.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(30.dp))
        }
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // The body uses onSurfaceVariant, a dimmer colour than the title's default.
        Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
