/*
 * Returns the key of the place at a list index through the given key function.
 */
package com.mimelio.vistilla.ui.search

class PlaceKeyAtIndex(
    private val key: (Place) -> Any,
    private val items: List<Place>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
