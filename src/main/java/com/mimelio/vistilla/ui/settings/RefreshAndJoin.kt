package com.mimelio.vistilla.ui.settings

import com.mimelio.vistilla.ui.AppModel

/** Refreshes the model and waits for the refresh to finish. */
class RefreshAndJoin(private val model: AppModel) {
    /**
     * Returns once the refresh job completes, whether it succeeded or failed.
     */
    suspend fun run() = model.refresh().join()
}
