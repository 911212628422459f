/*
 * Verifies the code for the trimmed email, then reports the user signed in.
 */
package com.mimelio.vistilla.ui.auth

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api

internal suspend fun verifyCode(
    api: Api,
    onSignedIn: () -> Unit,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
) {
    // If verify throws, onSignedIn never runs.
    api.verify(emailState.value.trim(), codeState.value)
    onSignedIn()
}
