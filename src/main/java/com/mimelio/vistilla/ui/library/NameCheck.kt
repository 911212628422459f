/*
 * Checks a typed name after a short pause and stores the checker's answer as the name's problem,
 * with null meaning the name has no problem.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class NameCheck(
    private val name: MutableState<String>,
    private val problem: MutableState<String?>,
    private val check: suspend (String) -> String?,
) {
    suspend fun run() {
        if (name.value.isBlank()) {
            problem.value = null
            return
        }
        // Empty while the check is pending
        problem.value = ""
        delay(300)
        // The name is trimmed before checking, and a check that throws counts as no problem.
        problem.value = runCatching { check(name.value.trim()) }.getOrNull()
    }
}
