package com.mimelio.vistilla.ui.watch

/**
 * Returns null for every item, so all items share one content type.
 */
internal object DefaultContentType : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
