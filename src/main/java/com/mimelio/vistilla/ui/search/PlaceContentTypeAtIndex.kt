/*
 * Returns the content type of the place at a list index through the given function.
 */
package com.mimelio.vistilla.ui.search

class PlaceContentTypeAtIndex(
    private val contentType: (Place) -> Any?,
    private val items: List<Place>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
