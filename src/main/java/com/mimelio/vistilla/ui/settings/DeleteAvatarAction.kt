package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.ui.AppModel

/** Deletes the account photo, refreshes the model and reports the outcome in the note. */
class DeleteAvatarAction(
    private val api: Api,
    private val model: AppModel,
    private val note: MutableState<String?>,
) {
    suspend fun run() {
        // Refresh runs only if the delete succeeds. A failure in either call shows its message,
        // which may be null.
        note.value = runCatching { api.deleteAvatar(); model.refresh(); "Photo removed" }
            .getOrElse { it.message }
    }
}
