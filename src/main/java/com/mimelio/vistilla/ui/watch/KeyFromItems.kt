package com.mimelio.vistilla.ui.watch

/**
 * Turns a per-item key function into an index lookup; index must be within items.
 */
private class KeyFromItems(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}
