package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Comment
import com.mimelio.vistilla.util.coverJpeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts the comment, clears the draft, pictures, and aim, closes the composer, then reloads. */
suspend fun submitComment(
    api: Api,
    videoId: String,
    body: String,
    position: Long,
    reload: () -> Unit,
    pictures: MutableState<List<Uri>>,
    context: Context,
    replyTo: MutableState<Comment?>,
    atMoment: MutableState<Boolean>,
    text: MutableState<String>,
    error: MutableState<String?>,
    writing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // commentImages runs on the IO dispatcher, off the caller's thread.
        val images = withContext(Dispatchers.IO) { commentImages(pictures, context) }
        // Only top-level comments are pinned to the playback position.
        val moment = if (replyTo.value == null && atMoment.value) position else null
        // The draft is cleared only after postComment returns. If it throws, the text, pictures
        // and reply target are kept for a retry.
        api.postComment(videoId, body, moment, replyTo.value?.id, images)
        text.value = ""
        pictures.value = emptyList()
        replyTo.value = null
        error.value = null
        writing.value = false
        reload()
    } catch (e: Exception) {
        error.value = e.message
    }
    // Runs after both success and a caught failure, so busy is always released.
    busy.value = false
}

/** The picked pictures as the strings postComment sends: JPEG data URIs. A picture that cannot be read is left out. */
fun commentImages(pictures: MutableState<List<Uri>>, context: Context): List<String> =
    pictures.value.mapNotNull { coverJpeg(context, it) }
        .map { "data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP) }
