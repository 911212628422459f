/*
 * Tests the notifications screen. commented() gets Ana's channel ready: Bo posts timed comments on
 * her video through api, Ana logs back in, the app launches, and Notifications is opened. The
 * tests then check the notice's text, that tapping a notice opens the player at the comment's
 * moment and marks it read, and that Mark all read brings unread to zero on the server.
 */
package com.mimelio.vistilla.notifications

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
// A phone's height, so that whole forms show without scrolling.
@Config(qualifiers = "w400dp-h900dp")
class NotificationsScreenTest {
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a phone, rather than on the thread a server call ended on.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val api get() = host.app.api

    /**
     * Matches the player's clock: a node with that time that has a sibling reading " / ", so the
     * same time elsewhere on screen does not count.
     */
    private fun clock(time: String) = hasText(time) and hasAnySibling(hasText(" / "))

    /** Ana's video "Quarterly demo", on which Bo, a second member of her channel, comments [said]. */
    private fun commented(vararg said: Pair<String, Long>): String {
        val me = host.signIn()
        // The video runs 60,000 ms, so the comment times the tests use, 42,000 and 58,000, fall
        // inside it.
        val video = host.stub.addVideo(me.teamId, "ana@example.test", "Quarterly demo", durationMs = 60_000)
        host.stub.addMember(me.teamId, "bo@example.test", "bo-secret", "Bo")
        runBlocking {
            // Comments are posted as Bo, so they come from another member and raise notices for
            // Ana; her login comes back before launch.
            api.login("bo@example.test", "bo-secret")
            said.forEach { (body, at) -> api.postComment(video, body, at, null) }
            api.login("ana@example.test", "secret-pass")
        }
        host.launch()
        compose.waitForText("Quarterly demo")
        compose.onNodeWithContentDescription("Notifications").performClick()
        return video
    }

    @Test
    fun aNoticeListsAndOpensItsVideoAtItsMoment() {
        // 42,000 ms is shown as 0:42 in the notice and on the player's clock.
        commented("Love the intro" to 42_000)
        compose.waitForText("Bo commented: “Love the intro”")
        compose.onNodeWithText("Quarterly demo · 0:42", substring = true).assertExists()
        compose.onNodeWithText("Bo commented: “Love the intro”").performClick()
        // The player's clock stands at the comment's moment.
        compose.waitUntil(20_000) { compose.onAllNodes(clock("0:42")).fetchSemanticsNodes().isNotEmpty() }
        // Opening the notice marks it read on the server.
        assertEquals(0, runBlocking { api.notifications() }.unread)
    }

    @Test
    fun markAllReadClearsEveryNotice() {
        commented("Love the intro" to 42_000, "And the end" to 58_000)
        compose.waitForText("Bo commented: “And the end”")
        compose.onNodeWithText("Mark all read").performClick()
        // The button goes away once nothing is left unread.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { api.notifications() }.unread)
    }
}
