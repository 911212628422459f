/*
 * Passes the context and source straight to coverJpeg and returns its nullable bytes.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri
import com.mimelio.vistilla.util.coverJpeg

private fun readCoverJpeg(context: Context, source: Uri): ByteArray? = coverJpeg(context, source)
