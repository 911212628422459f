/*
 * Turns an index into a content type by applying contentType to that item.
 */
package com.mimelio.vistilla.ui.library

class FilterRowItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {

  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
