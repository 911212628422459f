/*
 * Renders one lazy-grid cell. It looks up the upload at the grid index and passes it to
 * UploadCard, together with two objects built from the app and that upload.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Upload

class ItemContent(
    private val items: List<Upload>,
    private val app: VistillaApp
) {

    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // Both callbacks are rebuilt only when the app or the upload changes.
        UploadCard(
            item,
            remember(app, item) { UploadAction(app, item) },
            remember(app, item) { UploadSecondaryAction(app, item) }
        )
    }
}
