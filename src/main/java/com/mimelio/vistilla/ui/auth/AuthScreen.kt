/*
 * Draws the sign-in card on the glow background and owns all of its state. AuthScreen remembers
 * the mode, every field, the error, a note and the busy flag. It hands all of them, with the API
 * and a coroutine scope, to AuthCardContent. The small composables below are the card's building
 * blocks, and act runs a form's server call, one at a time, with busy and error kept in step.
 */
package com.mimelio.vistilla.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.GlowBackground
import com.mimelio.vistilla.ui.i18n.LanguageSwitch
import com.mimelio.vistilla.ui.i18n.Text

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sign in, sign up with its emailed code, and the password reset: the screen holds every field,
 * so typed values survive a switch between the forms.
 */
@Composable
fun AuthScreen(onSignedIn: () -> Unit) {
    val api = VistillaApp.instance.api
    // Calls launched through act run in this scope, so they are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Each value is a MutableState, so the card can both read and change it, and remember keeps it
    // across recompositions.
    val mode = remember { mutableStateOf(Mode.SignIn) }
    val error = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val workspace = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // act sets busy while a call runs, and Primary shows its spinner then.
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }

    GlowBackground {
        // imePadding and verticalScroll keep the fields reachable above the keyboard, and Center
        // places the card mid-screen when it fits.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Alignment.End puts the compact switch at the trailing edge, which is the left in
            // right-to-left layouts.
            LanguageSwitch(Modifier.align(Alignment.End), compact = true)
            Spacer(Modifier.height(24.dp))
            Text("Vistilla", style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(24.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                AuthCardContent(mode, error, scope, api, onSignedIn, email, password, busy, name, workspace, code, note)
            }
        }
    }
}

/**
 * A single-line, full-width text field; keyboardType picks the on-screen keyboard, such as the
 * email one.
 */
@Composable
internal fun Field(value: String, onValueChange: (String) -> Unit, label: String, keyboardType: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit) {
    // shown is local to this field, so the password starts hidden each time the field enters
    // composition.
    val shown = remember { mutableStateOf(false) }
    // The trailing button flips shown, which swaps the masking transformation for plain text and
    // back.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Password") },
        singleLine = true,
        visualTransformation = if (shown.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = { IconButton(onClick = { shown.value = !shown.value }) { PasswordVisibilityIcon(shown) } },
    )
}

/** The form's main button; a spinner stands in for its label while the form is busy. */
@Composable
internal fun Primary(text: String, busy: Boolean, onClick: () -> Unit) {
    // The button stays enabled while busy; act ignores the extra taps.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(50.dp)) {
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        else Text(text)
    }
}

/**
 * Runs one server call for a form. A tap while one is running is ignored, and a failure shows the
 * server's own words in [error].
 */
internal fun act(scope: CoroutineScope, error: MutableState<String?>, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    // busy is checked and set before launch, so a second call to act already sees it true, even
    // before the first coroutine runs.
    if (busy.value) return
    busy.value = true
    // Clearing the error first keeps an old message from standing under a new attempt.
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation, as when the screen leaves, is rethrown and not shown as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Something went wrong."
        } finally {
            // finally resets busy after success, failure or cancellation alike.
            busy.value = false
        }
    }
}
