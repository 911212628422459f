/*
 * Turns a per-folder key function into an index-based grid key by reading items[index].
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Collection

class FolderKeyLookup(
    private val key: (Collection) -> Any,
    private val items: List<Collection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
