/*
 * Draws the eye icon for a password field from the shared shown flag. It only reads the flag: when
 * it is true it shows the crossed-out eye labelled "Hide password", otherwise the open eye.
 */
package com.mimelio.vistilla.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityIcon(shown: MutableState<Boolean>) {
    Icon(
        imageVector = if (shown.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = if (shown.value) "Hide password" else "Show password"
    )
}
