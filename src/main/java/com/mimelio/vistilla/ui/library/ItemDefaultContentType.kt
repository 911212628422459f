/*
 * Returns null for every upload, so all items share one content type.
 */
package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.data.Upload

object ItemDefaultContentType : (Upload) -> Any? {

    override fun invoke(item: Upload): Any? = null
}
