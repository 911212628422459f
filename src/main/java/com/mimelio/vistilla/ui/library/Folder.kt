/*
 * Draws collections as folders in two forms: a list row and a card that is either large or
 * compact. Both forms share FolderArt for the picture and FolderTitle for the name and count. The
 * two click callbacks are small classes that only write into state holders owned by the caller.
 * OpenFolder narrows the library filter, and FolderMoreAction sets the collection whose action
 * sheet should show. The screen reads those holders to change what it draws.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.i18n.Text

/** Opens a folder: the library then shows only that collection. */
internal class OpenFolder(private val folder: Collection, private val filter: MutableState<Filter>) : () -> Unit {
    /**
     * Every reader of filter recomposes with the new value. This is the same assignment the
     * sheet's Open item makes.
     */
    override fun invoke() { filter.value = Filter.In(folder) }
}

/** Opens a folder's action sheet. */
internal class FolderMoreAction(private val folder: Collection, private val folderActing: MutableState<Collection?>) : () -> Unit {
    /**
     * LibraryScreen shows the folder sheet for as long as folderActing holds a collection, and its
     * dismissal sets the value back to null.
     */
    override fun invoke() { folderActing.value = folder }
}

/** A folder as one line of the list layout. */
@Composable
internal fun FolderRow(folder: Collection, open: () -> Unit, more: () -> Unit, modifier: Modifier = Modifier) {
    // The whole card is the tap target for opening the folder. The more button inside it gets its
    // own onClick.
    GlassCard(modifier.fillMaxWidth(), onClick = open, padding = 10.dp, cornerRadius = 18.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FolderArt(folder, Modifier.size(48.dp))
            FolderTitle(folder, Modifier.weight(1f))
            // Called, not handed on: a class that implements a composable function type has no
            // working generic invoke.
            val moreIcon = remember { FolderCardMoreIcon(compact = true) }
            IconButton(onClick = more) { moreIcon() }
        }
    }
}

/** A folder as a card: a large one has its picture on top, a compact one beside its name. */
@Composable
internal fun FolderCard(folder: Collection, open: () -> Unit, more: () -> Unit, large: Boolean, modifier: Modifier = Modifier) {
    // The remember is keyed on large. Switching between the large and compact layouts therefore
    // builds a new icon whose compact flag is the opposite of large.
    val moreIcon = remember(large) { FolderCardMoreIcon(compact = !large) }
    // The large form has no card padding, so its picture reaches the card's edges. Its title row
    // adds its own start and vertical padding instead.
    GlassCard(modifier.fillMaxWidth(), onClick = open, padding = if (large) 0.dp else 12.dp) {
        if (large) {
            // The picture spans the card's full width at 16:9. On a card 320 dp wide it is 180 dp
            // tall.
            FolderArt(folder, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            Row(Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                FolderTitle(folder, Modifier.weight(1f))
                IconButton(onClick = more) { moreIcon() }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The compact card's picture is 64 dp, compared with 48 dp in the list row. The
                // title takes whatever width the picture and the button leave.
                FolderArt(folder, Modifier.size(64.dp))
                FolderTitle(folder, Modifier.weight(1f))
                IconButton(onClick = more) { moreIcon() }
            }
        }
    }
}

/** The collection's image, or a folder icon while it has none. */
@Composable
private fun FolderArt(folder: Collection, modifier: Modifier) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Reading imageUrl once into a local lets the null check below cover the value that is
        // then used.
        val image = folder.imageUrl
        if (image != null) {
            // The stored imageUrl is passed through api.url before Coil gets it, just as the sheet
            // builds its share link.
            AsyncImage(
                model = VistillaApp.instance.api.url(image),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without an image the folder icon sits centred on the primaryContainer ground, tinted
            // with its matching on-colour.
            Icon(Icons.Rounded.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/**
 * Two lines: the name, cut to one line with an ellipsis, and the recording count. The count uses
 * the singular only for exactly 1, so 1 gives "1 recording" while 0 and 2 give "0 recordings" and
 * "2 recordings".
 */
@Composable
private fun FolderTitle(folder: Collection, modifier: Modifier) {
    Column(modifier) {
        // The name is wrapped in AnnotatedString, so it is shown as written and never passed to
        // tr.
        Text(AnnotatedString(folder.name), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // This goes through the String overload, so tr receives the whole built string with the
        // number in it, such as "3 recordings".
        Text(
            "${folder.videoCount} " + if (folder.videoCount == 1) "recording" else "recordings",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
