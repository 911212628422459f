/*
 * Tests the tour overlay on its own: rememberTour holds the tour's state, TourHost draws it over
 * its content, tourSpot marks a spot by key, and TourButton starts it with a list of steps. The
 * test steps forward and back, finishes with Done, then reopens the tour and closes it with the
 * system back key.
 */
package com.mimelio.vistilla.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.ui.components.TourButton
import com.mimelio.vistilla.ui.components.TourHost
import com.mimelio.vistilla.ui.components.TourStep
import com.mimelio.vistilla.ui.components.rememberTour
import com.mimelio.vistilla.ui.components.tourAgainStep
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.VistillaTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TourTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Built once per test instance; JUnit makes a new instance for each test, so each test gets a
     * fresh activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun aTourStepsOnAndBackEndsAtDoneAndOnTheBackKey() {
        // The first step points at the spot keyed "list", the second names no spot, and
        // tourAgainStep is added as the last step.
        val steps = listOf(
            TourStep("The list", "Your videos.", Icons.Rounded.Star, "list"),
            TourStep("No spot", "Shown in the middle.", Icons.Rounded.Star),
            tourAgainStep,
        )
        activity.setContent {
            VistillaTheme {
                val tour = rememberTour()
                TourHost(tour) {
                    // Its key matches the fourth argument of the first step.
                    Text("Videos", Modifier.tourSpot("list"))
                    TourButton(onClick = { tour.start(steps) })
                }
            }
        }
        fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
        fun tap(text: String) = rule.onNodeWithText(text).performClick()

        // TourButton is found by its content description.
        rule.onNodeWithContentDescription("Show tour").performClick()
        // The counter shows the current step out of the three given.
        shows("1 of 3"); shows("The list")
        tap("Next"); shows("2 of 3"); shows("No spot")
        tap("Back"); shows("1 of 3")
        // Two taps of Next from the first step reach the third, the closing step.
        tap("Next"); tap("Next"); shows("This tour, again")
        tap("Done")
        rule.onNodeWithText("This tour, again").assertDoesNotExist()

        rule.onNodeWithContentDescription("Show tour").performClick()
        shows("The list")
        // The back press goes through the activity's dispatcher, and the tour closes on it.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("The list").assertDoesNotExist()
    }
}
