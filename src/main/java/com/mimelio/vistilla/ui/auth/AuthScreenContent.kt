/*
 * Renders one auth form for a given Mode and connects its inputs and buttons to MutableState
 * holders supplied by the caller. Each field writes straight into the shared state, so email and
 * password typed in one form are still there after switching modes. Each primary button passes
 * scope, error and busy to act, along with the operation to run: signIn, register, verifyCode or
 * forgotPassword. Those operations get the state holders rather than copies of their values, so
 * they read whatever is current when they run. Text buttons change forms by writing mode, and
 * register is also handed mode and code. The error and note messages appear below every form
 * whenever they are non-null.
 */
package com.mimelio.vistilla.ui.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.ui.i18n.Text

import kotlinx.coroutines.CoroutineScope

/**
 * The body of the auth card, switching between the sign-in, sign-up, code
 * and forgot-password forms, followed by the error and note messages.
 */
internal class AuthScreenContent(
    private val scope: CoroutineScope,
    private val api: Api,
    private val onSignedIn: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val mode: MutableState<Mode>,
    private val name: MutableState<String>,
    private val workspace: MutableState<String>,
    private val code: MutableState<String>,
    private val note: MutableState<String?>,
) {
    /**
     * Content draws the form for the Mode passed as m rather than reading mode.value. Because it
     * extends AnimatedContentScope, each copy drawn during a transition renders the Mode it was
     * given, even after mode.value has moved on.
     */
    @Composable
    fun AnimatedContentScope.Content(m: Mode) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when (m) {
                Mode.SignIn -> {
                    Field(email.value, { email.value = it }, "Email", KeyboardType.Email)
                    PasswordField(value = password.value) { password.value = it }
                    Primary(
                        text = "Sign in",
                        busy.value,
                        onClick = remember(scope, api, onSignedIn) {
                            {
                                act(
                                    scope,
                                    error,
                                    busy,
                                    { signIn(api, onSignedIn, email, password) },
                                )
                            }
                        },
                    )
                    // Switching to Forgot clears error, so a failed sign-in message does not carry
                    // over into the reset form. Email stays filled because both forms share the
                    // same state.
                    TextButton(
                        onClick = {
                            mode.value = Mode.Forgot
                            error.value = null
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text("Forgot password?") }
                }

                Mode.SignUp -> {
                    Field(
                        name.value,
                        { name.value = it },
                        "Your name",
                        KeyboardType.Text,
                    )
                    Field(email.value, { email.value = it }, "Email", KeyboardType.Email)
                    PasswordField(value = password.value) { password.value = it }
                    Field(
                        workspace.value,
                        { workspace.value = it.replace(" ", "") },
                        "Team name (one word)",
                        KeyboardType.Text,
                    )
                    Primary(
                        text = "Create account",
                        busy.value,
                        onClick = remember(scope, api, onSignedIn) {
                            {
                                act(
                                    scope,
                                    error,
                                    busy,
                                    { register(
                                        api,
                                        onSignedIn,
                                        email,
                                        name,
                                        password,
                                        workspace,
                                        code,
                                        mode,
                                    ) },
                                )
                            }
                        },
                    )
                }

                // The Code form has no email field of its own. It shows and verifies against
                // whatever email holds from the sign-up form.
                Mode.Code -> {
                    Text("Check your email", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "We sent a 6-digit code to ${email.value}. Type it here to finish.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Field(
                        code.value,
                        { code.value = it.filter(Char::isDigit).take(6) },
                        "Code",
                        KeyboardType.Number,
                    )
                    Primary(
                        text = "Finish",
                        busy.value,
                        onClick = remember(scope, api, onSignedIn) {
                            { act(scope, error, busy) { verifyCode(api, onSignedIn, email, code) } }
                        },
                    )
                    // Going back leaves error and code as they are, unlike the Forgot button and
                    // the back-to-sign-in button, which clear error or note.
                    TextButton(
                        onClick = { mode.value = Mode.SignUp },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text("Back to sign up") }
                }

                Mode.Forgot -> {
                    Text("Reset your password", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "We email you a link to choose a new one.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Field(email.value, { email.value = it }, "Email", KeyboardType.Email)
                    Primary(
                        text = "Send the link",
                        busy.value,
                        onClick = remember(scope, api) {
                            { act(scope, error, busy) { forgotPassword(api, email, note) } }
                        },
                    )
                    TextButton(
                        onClick = { mode.value = Mode.SignIn; note.value = null },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text("Back to sign in") }
                }
            }

            // Reading error into a local val lets the null check smart-cast it to String, which a
            // read of the MutableState property cannot do.
            val err = error.value
            if (err != null) {
                Text(
                    err,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Note is checked separately from error, so both messages can appear together, with
            // error above note.
            val gentle = note.value
            if (gentle != null) {
                Text(
                    gentle,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
