/*
 * Sets a collection's cover from the picture at uri. coverJpeg runs on the IO dispatcher, its
 * bytes go to api.setCollectionImage, and the outcome updates the shared error and reload states.
 */
package com.mimelio.vistilla.ui.library

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.util.coverJpeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FolderImagePicker(
    private val api: Api,
    private val collection: Collection,
    private val app: VistillaApp,
    private val uri: Uri,
    private val errorState: MutableState<String?>,
    private val reloadState: MutableState<Int>,
) {
    suspend operator fun invoke() {
        runCatching {
            api.setCollectionImage(
                collection.id,
                withContext(Dispatchers.IO) { coverJpeg(app, uri) } ?: error("That picture could not be read."),
            )
        }
            .onSuccess {
                errorState.value = null
                // Raising the counter, say from 2 to 3, is the signal to reload. On failure it
                // stays as it was, and the message is stored instead.
                reloadState.value = reloadState.value + 1
            }
            .onFailure { problem -> errorState.value = problem.message }
    }
}
