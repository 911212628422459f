/*
 * Logs in with the trimmed email and the untrimmed password, then reports success.
 */
package com.mimelio.vistilla.ui.auth

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api

internal suspend fun signIn(
    api: Api,
    onSignedIn: () -> Unit,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // If login throws, onSignedIn never runs.
    api.login(emailState.value.trim(), passwordState.value)
    onSignedIn()
}
