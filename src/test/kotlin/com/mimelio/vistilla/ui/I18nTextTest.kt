/*
 * Checks that LanguageSwitch changes both the words Text shows and the layout direction, in a bare
 * ComponentActivity wrapped in VistillaTheme instead of the full app. English is set and I18n
 * initialised before the content is set, so the first assertions see English laid out left to
 * right.
 */
package com.mimelio.vistilla.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.ui.i18n.I18n
import com.mimelio.vistilla.ui.i18n.LanguageSwitch
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.VistillaTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class I18nTextTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun theLanguageSwitchTurnsTextArabicAndRightToLeftAndBack() {
        val context: Context = ApplicationProvider.getApplicationContext()
        I18n.set(context, "en")
        I18n.init(context)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            VistillaTheme {
                Column {
                    LanguageSwitch()
                    Row {
                        Text("Sign in")
                        Text("Email")
                    }
                }
            }
        }
        // Reads a node's left edge in root coordinates; comparing two items of one Row shows their
        // order on screen.
        fun leftOf(text: String) = rule.onNodeWithText(text).getBoundsInRoot().left

        assertTrue(leftOf("Sign in") < leftOf("Email"))
        // Taps the switch's Arabic entry, found by its own label.
        rule.onNodeWithText("العربية").performClick()
        // The words from ar.json, and the row's first item now at the right.
        assertTrue(leftOf("تسجيل الدخول") > leftOf("البريد الإلكتروني"))

        // Switching back restores both the English words and the left-to-right order.
        rule.onNodeWithText("English").performClick()
        assertTrue(leftOf("Sign in") < leftOf("Email"))
    }
}
