/*
 * Content-type function for places that returns null for every place.
 */
package com.mimelio.vistilla.ui.search

object DefaultContentType : (Place) -> Any? {
    override fun invoke(item: Place) = null
}
