/*
 * Adapts a per-upload content-type function to the grid's index-based form by reading
 * items[index].
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Upload

class ItemContentType(private val contentType: (Upload) -> Any?, private val items: List<Upload>) :
    (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
