package com.mimelio.vistilla.ui.watch

/**
 * Turns a per-item content-type function into an index lookup; index must be within items.
 */
private class ContentTypeFromItems(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
