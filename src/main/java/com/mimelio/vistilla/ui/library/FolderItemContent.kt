/*
 * Draws the folder at one grid position: a row when layout is "list", and a card otherwise. The
 * card is large only for "grid". The open and more actions are remembered per folder, so
 * recomposition rebuilds them only when the folder changes.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.mimelio.vistilla.data.Collection

@Composable
fun FolderItemContent(
    scope: LazyGridItemScope,
    index: Int,
    items: List<Collection>,
    filter: MutableState<Filter>,
    folderActing: MutableState<Collection?>,
    layout: MutableState<String>,
) {
    val f = items[index]
    val open = remember(f) { OpenFolder(f, filter) }
    val folderMore = remember(f) { FolderMoreAction(f, folderActing) }
    if (layout.value == "list") {
        FolderRow(f, open, folderMore, modifier = with(scope) { Modifier.animateItem() })
    } else {
        // A layout value other than "list" or "grid" still gets a card, with large set to false.
        FolderCard(f, open, folderMore, large = layout.value == "grid", modifier = with(scope) { Modifier.animateItem() })
    }
}
