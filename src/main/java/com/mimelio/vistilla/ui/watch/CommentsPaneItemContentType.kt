package com.mimelio.vistilla.ui.watch

/**
 * Maps a slot index in the lazy list to the content type of the item at that index.
 */
class CommentsPaneItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
