/*
 * Runs video uploads from the device on a background scope, and tracks each one as an entry in a
 * state flow. start describes the file, adds its entry and launches send, which reserves a slot,
 * streams the bytes and completes, moving the entry through its steps. The launch is kept by key
 * for retry, and dismiss drops it along with the entry.
 */
package com.mimelio.vistilla.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sends videos from the device: reserve, then the file in 8 MiB parts (or in
 * one piece when the server gives no part URL), then complete. Each upload's
 * progress shows in [all].
 */
class Uploads(private val context: Context, private val api: Api) {
    /**
     * SupervisorJob keeps one upload's failure from cancelling the others running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val state = MutableStateFlow<List<Upload>>(emptyList())
    val all: StateFlow<List<Upload>> = state

    /** How to send each upload again, by key, for [retry]. */
    private val resend = ConcurrentHashMap<String, () -> Unit>()

    /** What the platform tells of a file before it is sent. */
    private class Source(val title: String, val type: String, val size: Long, val durationMs: Long?, val width: Int?, val height: Int?)

    /** Starts sending [uri] into [teamId]; gives back the upload's key. */
    fun start(uri: Uri, teamId: String, collectionId: String?): String {
        val key = UUID.randomUUID().toString()
        val source = describe(uri)
        // The entry exists before send starts, so the change calls in send find it unless it is
        // dismissed.
        state.update { it + Upload(key, source.title, source.size) }
        // The launch is stored by key before it runs, so retry relaunches send with the same file,
        // source facts and target.
        resend[key] = { scope.launch { send(key, uri, source, teamId, collectionId) } }
        resend.getValue(key)()
        return key
    }

    /** Sends a failed upload again from its first byte; any other upload is left as it is. */
    fun retry(key: String) {
        // An unknown key, or an upload that is still running or is done, returns here unchanged.
        if (state.value.none { it.key == key && it.step == Upload.Step.Failed }) return
        // Rebuilding the entry from key, title and total alone resets every other field to the
        // constructor's defaults, as start does.
        change(key) { Upload(it.key, it.title, it.total) }
        resend[key]?.invoke()
    }

    /** Drops an upload from [all]. */
    fun dismiss(key: String) {
        // A later retry of this key then does nothing, and a send still running finds no entry to
        // change.
        resend.remove(key)
        state.update { list -> list.filterNot { it.key == key } }
    }

    private suspend fun send(key: String, uri: Uri, source: Source, teamId: String, collectionId: String?) {
        try {
            val slot = api.reserve(teamId, source.title, source.type, source.size, collectionId)
            change(key) { it.copy(step = Upload.Step.Sending, videoId = slot.videoId) }
            val began = System.nanoTime()
            // Takes the bytes sent so far; the speed is the average since sending began, e.g. 16
            // MiB after 4 s gives 4 MiB per second.
            val sent = { bytes: Long ->
                val seconds = (System.nanoTime() - began) / 1e9
                change(key) { it.copy(sent = bytes, bytesPerSecond = if (seconds > 0) bytes / seconds else 0.0) }
            }
            // A null stream fails the !! check, and that exception, like any other, marks the
            // entry Failed.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                val partUrl = slot.partUrl
                if (partUrl != null) {
                    var done = 0L
                    var part = 1
                    while (true) {
                        val bytes = input.readUpTo(PART_SIZE)
                        if (bytes.isEmpty()) break
                        // Each part URL appends the 1-based part number to the server's prefix.
                        // Progress adds the finished parts, e.g. 1 MiB into part 3 reports 17 MiB.
                        api.putPart("$partUrl$part", bytes, slot.contentType) { sent(done + it) }
                        done += bytes.size
                        part++
                    }
                } else {
                    // With no part URL, the whole file is read into memory and sent in one
                    // request.
                    api.putPart(slot.proxyPutUrl, input.readBytes(), slot.contentType) { sent(it) }
                }
            }
            // sent is set to the total, so the bar shows full while the server saves.
            change(key) { it.copy(step = Upload.Step.Saving, sent = it.total) }
            api.complete(slot.videoId, source.durationMs, source.width, source.height, source.size)
            change(key) { it.copy(step = Upload.Step.Done) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            change(key) { it.copy(step = Upload.Step.Failed, error = e.message ?: "The upload failed.") }
        }
    }

    private fun change(key: String, edit: (Upload) -> Upload) =
        state.update { list -> list.map { if (it.key == key) edit(it) else it } }

    private fun describe(uri: Uri): Source {
        val resolver = context.contentResolver
        var name: String? = null
        var size = -1L
        runCatching {
            resolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = c.getString(it) }
                    c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size = c.getLong(it) }
                }
            }
        }
        // When the query gave no size, the descriptor's length is used, or 0 if none is returned.
        if (size < 0) size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
        val file = name ?: uri.lastPathSegment ?: "Video"
        val meta = MediaMetadataRetriever()
        // Any failure while reading metadata yields an empty list, so all three facts become null.
        val facts = runCatching {
            meta.setDataSource(context, uri)
            listOf(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            ).map { meta.extractMetadata(it)?.toLongOrNull() }
        }.getOrNull().orEmpty()
        runCatching { meta.release() }
        // The title drops the last extension, e.g. trip.final.mp4 becomes trip.final, while .mp4
        // alone stays whole because its stripped form is blank.
        return Source(
            title = file.substringBeforeLast('.').ifBlank { file },
            type = resolver.getType(uri) ?: "video/mp4",
            size = size,
            durationMs = facts.getOrNull(0),
            width = facts.getOrNull(1)?.toInt(),
            height = facts.getOrNull(2)?.toInt(),
        )
    }

    /** Up to [n] bytes, fewer only at the end of the stream. */
    private fun InputStream.readUpTo(n: Int): ByteArray {
        val buffer = ByteArray(n)
        var filled = 0
        // read may return fewer bytes than asked, so it loops until the buffer is full or the
        // stream ends.
        while (filled < n) {
            val read = read(buffer, filled, n - filled)
            if (read < 0) break
            filled += read
        }
        // Only a short final chunk is copied, e.g. 3 bytes left give a 3-byte array.
        return if (filled == n) buffer else buffer.copyOf(filled)
    }

    companion object {
        /** 8 MiB, as the server expects its parts. */
        const val PART_SIZE = 8 * 1024 * 1024
    }
}
