/*
 * Renders the auth card body: a Sign in/Sign up toggle, shown only for those two modes, above a
 * cross-fading area that shows the step for the current mode. Every piece of state is a hoisted
 * MutableState passed in, so any step that writes modeState (such as moving to Mode.Code) switches
 * what is shown here.
 */
package com.mimelio.vistilla.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.data.Api

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.AuthCardContent(
    modeState: MutableState<Mode>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    api: Api,
    onSignedIn: () -> Unit,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    busyState: MutableState<Boolean>,
    nameState: MutableState<String>,
    workspaceState: MutableState<String>,
    codeState: MutableState<String>,
    noteState: MutableState<String?>,
) {
    // The mode toggle shows only on the sign-in and sign-up steps.
    if (modeState.value == Mode.SignIn || modeState.value == Mode.SignUp) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // errorState is passed so that switching modes can clear a stale error.
            ModeToggleRowContent(modeState, errorState)
        }
        // The gap sits inside the branch, so it disappears along with the toggle on other steps.
        Spacer(Modifier.height(18.dp))
    }

    // During a fade the outgoing and incoming screens are both composed, so each draws from its
    // own target rather than from modeState.value.
    AnimatedContent(targetState = modeState.value, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "mode") { target ->
        AuthScreenContent(
            scope = scope,
            api = api,
            onSignedIn = onSignedIn,
            emailState,
            passwordState,
            busyState,
            errorState,
            modeState,
            nameState,
            workspaceState,
            codeState,
            noteState,
        ).run { Content(target) }
    }
}
