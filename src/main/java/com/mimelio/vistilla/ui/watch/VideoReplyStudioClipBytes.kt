/*
 * Reads a clip file's whole contents into memory as one byte array.
 */
package com.mimelio.vistilla.ui.watch

import java.io.File

private suspend fun readClipBytes(clip: File): ByteArray = clip.readBytes()
