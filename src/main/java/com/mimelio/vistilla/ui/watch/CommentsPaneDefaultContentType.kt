/*
 * Content-type lambda that gives every item the same null type.
 */
package com.mimelio.vistilla.ui.watch

val CommentsPaneDefaultContentType: (Any?) -> Any? = { null }
