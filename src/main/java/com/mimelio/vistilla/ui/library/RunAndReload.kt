package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState

/**
 * Runs a suspending action and, on success, clears the error and bumps
 * [reload]. On failure it records the error message instead.
 */
suspend fun runAndReload(work: suspend () -> Unit, error: MutableState<String?>, reload: MutableState<Int>) {
    // runCatching also catches cancellation, so a cancelled action is recorded as an error.
    runCatching {
        work()
    }.onSuccess {
        // Clearing on success stops a message from an earlier failure outliving it.
        error.value = null
        reload.value++
    }.onFailure { e ->
        error.value = e.message
    }
}
