package com.mimelio.vistilla.data

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Request body that writes [bytes] to the sink in 64 KiB chunks, reporting
 * the cumulative number of bytes written through [onSent].
 */
class PutPartBody(
    private val contentType: String,
    private val bytes: ByteArray,
    private val onSent: (Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = contentType.toMediaType()

    /**
     * An exact length lets OkHttp send Content-Length instead of chunked encoding.
     */
    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var offset = 0
        while (offset < bytes.size) {
            val n = minOf(65536, bytes.size - offset)
            sink.write(bytes, offset, n)
            offset += n
            // Cumulative: 150000 bytes report 65536, 131072, 150000. An empty array never calls
            // onSent.
            onSent(offset.toLong())
        }
    }
}
