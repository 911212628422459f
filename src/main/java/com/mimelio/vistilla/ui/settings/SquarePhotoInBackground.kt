/*
 * Runs squarePhoto on the IO dispatcher, off the calling thread, and returns its bytes.
 */
package com.mimelio.vistilla.ui.settings

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun squarePhotoInBackground(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) { squarePhoto(context, uri) }
