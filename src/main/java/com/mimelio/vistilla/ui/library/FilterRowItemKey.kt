/*
 * Turns an index into a list key by applying key to that item.
 */
package com.mimelio.vistilla.ui.library

class FilterRowItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : Function1<Int, Any> {

  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
