/*
 * Returns null as the content type for every index, after items[index] rejects out-of-range
 * indexes.
 */
package com.mimelio.vistilla.ui.watch

import com.mimelio.vistilla.data.Segment

// Segments have no content type.
internal class ItemContentTypeLambda(val items: List<Segment>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
