/*
 * Static composable pieces for the notifications screen, each stored as a lambda in a field of
 * this object so every use passes the same instance. The shimmer lambda stands in for list rows
 * while loading, the empty lambda fills the list when there is nothing to show, and the label
 * lambda fills a row-scoped slot.
 */
package com.mimelio.vistilla.ui.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.ui.components.EmptyState
import com.mimelio.vistilla.ui.components.Shimmer
import com.mimelio.vistilla.ui.i18n.Text

/**
 * The fixed composable parts of [NotificationsScreen].
 */
internal object NotificationsScreenParts {

    /* Back */
    internal val backIcon: @Composable () -> Unit = @Composable {
        // "Back" is the content description that accessibility services read for this icon.
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back")
    }
    /* Shimmer placeholder item */
    internal val shimmerItem: @Composable LazyItemScope.(Int) -> Unit = @Composable { _ ->
        Shimmer(Modifier.fillMaxWidth().size(76.dp))
    }
    /* Empty */
    internal val emptyItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // Arguments are the icon, a short title and a longer line naming the kinds of events
        // listed.
        EmptyState(
            Icons.Rounded.NotificationsNone,
            "All quiet",
            "Comments, replies, mentions, reactions and who watched show up here."
        )
    }
    /* Mark all read */
    internal val markAllReadLabel: @Composable RowScope.() -> Unit = @Composable { 
        // This Text is the app's i18n one, not the material3 one, so the label goes through that
        // wrapper.
        Text("Mark all read") 
    }
}
