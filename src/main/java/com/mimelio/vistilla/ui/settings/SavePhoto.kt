/*
 * Uploads a squared copy of the picked photo as the avatar and reports the outcome through note.
 */
package com.mimelio.vistilla.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.ui.AppModel

suspend fun savePhoto(api: Api, model: AppModel, context: Context, uri: Uri, note: MutableState<String?>) {
    // Gets "Photo saved" on success, or the exception's message, which may be null, if squaring,
    // uploading or refreshing throws.
    note.value = try {
        api.putAvatar(squarePhotoInBackground(context, uri))
        model.refresh(); "Photo saved"
    } catch (e: Exception) { e.message }
}
