/*
 * Fetches storage info for the org's id and writes it into shared state, replacing any earlier
 * value.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Storage

/** Loads the org's storage info; null on failure. */
class LoadStorage(
    private val api: Api,
    private val org: Org,
    private val storage: MutableState<Storage?>,
) {
    suspend fun run() {
        // Any exception from api.storage is caught and stored as null, clearing a value loaded
        // before.
        storage.value = runCatching { api.storage(org.id) }.getOrNull()
    }
}
