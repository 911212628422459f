package com.mimelio.vistilla.ui.watch

/**
 * Maps a slot index in the lazy list to the key of the item at that index.
 */
class CommentsPaneItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within items. Each item's key must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
