package com.mimelio.vistilla.ui.auth

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api

/**
 * Submit the register flow and branch on what came back: signed in when
 * the answer carries a user, otherwise on to the code step.
 */
internal suspend fun register(
    api: Api,
    onSignedIn: () -> Unit,
    emailState: MutableState<String>,
    nameState: MutableState<String>,
    passwordState: MutableState<String>,
    workspaceState: MutableState<String>,
    codeState: MutableState<String>,
    modeState: MutableState<Mode>,
) {
    // Only the password goes untrimmed; if register throws, neither branch below runs.
    val out = api.register(
        emailState.value.trim(),
        nameState.value.trim(),
        passwordState.value,
        workspaceState.value.trim(),
    )

    if (out.user != null) {
        // Signed in straight away.
        onSignedIn()
    } else {
        // No user yet; collect the code.
        codeState.value = ""
        // Switched after clearing the code, so the code step opens empty.
        modeState.value = Mode.Code
    }
}
