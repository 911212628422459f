/*
 * Adapts a key function of index and segment to take only an index, reading items[index].
 */
package com.mimelio.vistilla.ui.watch

import com.mimelio.vistilla.data.Segment

internal class ItemKeyLambda(val key: (Int, Segment) -> Any, val items: List<Segment>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
