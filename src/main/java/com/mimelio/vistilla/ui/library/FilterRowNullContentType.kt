/*
 * Content-type function that gives null for every item, whatever it is.
 */
package com.mimelio.vistilla.ui.library

object FilterRowNullContentType : (Any?) -> Any? {

  override fun invoke(item: Any?): Any? {
    return null
  }
}
