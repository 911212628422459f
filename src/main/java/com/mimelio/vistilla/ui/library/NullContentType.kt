package com.mimelio.vistilla.ui.library

// Default content type: every item shares the same (null) type
val NullContentType: (Any?) -> Any? = { null }
