/*
 * Draws two segmented buttons that switch the hoisted mode between SignIn and SignUp and clear any
 * error on each press.
 */
package com.mimelio.vistilla.ui.auth

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun SingleChoiceSegmentedButtonRowScope.ModeToggleRowContent(
    modeState: MutableState<Mode>,
    errorState: MutableState<String?>,
) {
    // The delegates read and write the caller's state directly, so a press recomposes
    // AuthCardContent.
    var mode by modeState
    var error by errorState
    // itemShape(0, 2) and itemShape(1, 2) give the first and last of two segments their end
    // shapes.
    SegmentedButton(selected = mode == Mode.SignIn, onClick = { mode = Mode.SignIn; error = null },
        shape = SegmentedButtonDefaults.itemShape(0, 2)) { Text("Sign in") }
    SegmentedButton(selected = mode == Mode.SignUp, onClick = { mode = Mode.SignUp; error = null },
        shape = SegmentedButtonDefaults.itemShape(1, 2)) { Text("Sign up") }
}
