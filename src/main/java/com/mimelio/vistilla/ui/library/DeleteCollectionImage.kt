package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection

/**
 * Deletes a collection's image. On success it clears the error and bumps
 * [reload]; on failure it records the error message.
 */
suspend fun deleteCollectionImage(
    api: Api,
    collection: Collection,
    error: MutableState<String?>,
    reload: MutableState<Int>,
) {
    runCatching {
        api.deleteCollectionImage(collection.id)
    }.onSuccess {
        error.value = null
        // The counter is bumped only on success, so a failed delete leaves the view unchanged.
        reload.value++
    }.onFailure { e ->
        error.value = e.message
    }
}
