/*
 * Adapts a per-folder content-type function into an index-based one by reading the folder at that
 * position in items.
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Collection

class FolderContentTypeLookup(
    private val contentType: (Collection) -> Any?,
    private val items: List<Collection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
