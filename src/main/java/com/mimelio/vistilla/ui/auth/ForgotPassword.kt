package com.mimelio.vistilla.ui.auth

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api

internal suspend fun forgotPassword(
    api: Api,
    emailState: MutableState<String>,
    noteState: MutableState<String?>,
) {
    // The note is set only when forgot returns; a throw leaves it unchanged.
    api.forgot(emailState.value.trim())
    // The note is the same whatever the address.
    noteState.value = "If that address has an account, the link is on its way."
}
