package com.mimelio.vistilla.ui.library

import com.mimelio.vistilla.ui.AppModel

import kotlinx.coroutines.delay

/** Refresh the model once a minute until the coroutine is cancelled. */
internal suspend fun refreshLibraryPeriodically(model: AppModel) {
    while (true) {
        model.refresh()
        // The refresh comes first, so it runs at once rather than after a minute.
        delay(60_000)
    }
}
