/*
 * Sends a rename, then refreshes the model and clears the renaming flag.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.ui.AppModel

suspend fun renameSetting(model: AppModel, api: Api, name: String, renaming: MutableState<Boolean>) {
    // Any rename failure is swallowed, so the refresh and flag reset still run.
    runCatching { api.rename(name) }
    model.refresh()
    renaming.value = false
}
