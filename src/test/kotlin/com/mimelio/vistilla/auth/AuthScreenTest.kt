/*
 * Drives the sign-in, sign-up and forgot-password forms through their fields and buttons against
 * the AppRule's server. It then checks what the screen shows or what the server stored. Fields are
 * found by their label text. tap clicks any node with a given text, while press clicks only the
 * one whose role is Button. Each test launches the activity itself. The @After sets the language
 * back to English, so every test starts from English whatever the previous one chose.
 */
package com.mimelio.vistilla.auth

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.ui.i18n.I18n
import com.mimelio.vistilla.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
// A phone's height, so that whole forms show without scrolling.
@Config(qualifiers = "w400dp-h900dp")
class AuthScreenTest {
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a phone, rather than on the thread a server call ended on.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After fun english() = I18n.set(host.app, "en")

    /**
     * onNodeWithText needs exactly one matching node, and performTextInput adds the text to that
     * field.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** The form's main button, not the mode toggle of the same words. */
    private fun press(text: String) =
        compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()

    private fun signIn(password: String) {
        host.launch()
        compose.waitForText("Forgot password?")
        // The email is typed with spaces around it, and the tests that sign in through here still
        // expect to succeed.
        type("Email", " ana@example.test ")
        type("Password", password)
        press("Sign in")
    }

    @Test
    fun signingInOnTheScreenShowsTheLibrary() {
        val me = host.stub.addUser("ana@example.test", "secret-pass", "Ana", "Studio")
        host.stub.addVideo(me.teamId, "ana@example.test", "Quarterly demo")
        signIn("secret-pass")
        // The video title appears only once the sign-in call and the library load have both
        // finished.
        compose.waitForText("Quarterly demo")
    }

    @Test
    fun aWrongPasswordShowsTheServersWords() {
        host.stub.addUser("ana@example.test", "secret-pass", "Ana")
        signIn("not-it")
        // The error shown is the server's own text, and the form stays on sign-in with its forgot
        // link.
        compose.waitForText("Wrong email or password.")
        compose.onNodeWithText("Forgot password?").assertExists()
    }

    @Test
    fun registeringWithAWorkspaceThenTheEmailedCodeSignsIn() {
        host.launch()
        compose.waitForText("Forgot password?")
        // Sign up switches the form's mode; waiting for idle lets the new fields compose before
        // any typing.
        tap("Sign up")
        compose.waitForIdle()
        type("Your name", "Bo")
        type("Email", "bo@example.test")
        type("Password", "bo-secret")
        type("Team name (one word)", "Night Owls")
        press("Create account")
        compose.waitForText("Check your email")
        // codeFor returns the code the server made when it sent the mail, and !! fails the test if
        // no code was made.
        type("Code", host.stub.codeFor("bo@example.test")!!)
        press("Finish")
        // "# General" shows once the new account's first channel opens.
        compose.waitForText("# General")
        // The workspace field keeps one word: its spaces go as they are typed.
        assertEquals(listOf("NightOwls"), runBlocking { host.app.api.me() }.orgs.map { it.name })
    }

    @Test
    fun forgotPasswordMailsACodeAndSaysSo() {
        host.stub.addUser("ana@example.test", "secret-pass", "Ana")
        host.launch()
        compose.waitForText("Forgot password?")
        tap("Forgot password?")
        compose.waitForText("Reset your password")
        type("Email", "ana@example.test")
        press("Send the link")
        compose.waitForText("If that address has an account, the link is on its way.")
        // The code exists on the server even though the screen's message never says whether the
        // address has an account.
        assertNotNull(host.stub.codeFor("ana@example.test"))
    }

    @Test
    fun theLanguageSwitchTurnsTheSignInFormArabic() {
        host.launch()
        compose.waitForText("Forgot password?")
        // The switch is found by its own Arabic label; the test then waits for the form's Arabic
        // wording and checks the password label changed too.
        tap("العربية")
        compose.waitForText("نسيت كلمة المرور؟")
        compose.onNodeWithText("كلمة المرور").assertExists()
    }
}
