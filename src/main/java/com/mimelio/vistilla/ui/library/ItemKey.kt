/*
 * Turns a per-upload key function into an index-based one by reading items[index].
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Upload

class ItemKey(private val key: (Upload) -> Any, private val items: List<Upload>) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
