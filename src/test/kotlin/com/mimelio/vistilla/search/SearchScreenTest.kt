/*
 * Drives the app's search screen end to end: each test signs in, seeds videos or comments through
 * host.stub, launches the app, opens search from the library and types queries. Results arrive
 * from the server asynchronously, so every check waits for text to appear or vanish instead of
 * asserting at once.
 */
package com.mimelio.vistilla.search

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
// A phone's height, so that whole forms show without scrolling.
@Config(qualifiers = "w400dp-h900dp")
class SearchScreenTest {
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a phone, rather than on the thread a server call ended on.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Assumes the screen has exactly one node with a set-text action, the query field. Clearing it
     * first makes each call a fresh query rather than text appended to the last one.
     */
    private fun search(q: String) = compose.onNode(hasSetTextAction()).run {
        performTextClearance()
        performTextInput(q)
    }

    /**
     * Polls for up to ten seconds until no node carries the text, proving the old result list was
     * replaced before the next check runs.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun findsAVideoByAWordOfItsTitleAndByAComment() {
        val me = host.signIn()
        host.stub.addVideo(me.teamId, "ana@example.test", "Quarterly demo", durationMs = 60_000)
        // The id is kept so that a comment can be posted on this video alone.
        val offsite = host.stub.addVideo(me.teamId, "ana@example.test", "Team offsite", durationMs = 60_000)
        // Lowercased, İ is two chars: the highlight still falls on the title's own word.
        host.stub.addVideo(me.teamId, "ana@example.test", "İzmir quarterly", durationMs = 60_000)
        // Posted through the api client rather than the UI, at 12 000 ms, which the result row
        // shows as 0:12.
        runBlocking { host.app.api.postComment(offsite, "The budget slide", 12_000, null) }
        host.launch()
        compose.waitForText("Team offsite")
        compose.onNodeWithText("Search recordings").performClick()
        compose.waitForText("Places")

        search("quarterly")
        // Waiting for the non-matching title to go first makes sure the list checked next is the
        // filtered one.
        gone("Team offsite")
        compose.waitForText("Quarterly demo")
        compose.waitForText("İzmir quarterly")

        search("budget")
        compose.waitForText("Comment 0:12 · The budget slide")
        compose.onNodeWithText("Quarterly demo").assertDoesNotExist()
        // A content hit opens the video at its moment.
        compose.onNodeWithText("Team offsite").performClick()
        // On the watch screen the position shows beside a " / " separator, so finding 0:12 there
        // proves the player was sent to the comment's moment.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("0:12") and hasAnySibling(hasText(" / "))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPlaceIsFoundByItsHiddenWordsAndOpens() {
        host.signIn()
        host.launch()
        compose.waitForText("Search recordings")
        compose.onNodeWithText("Search recordings").performClick()
        compose.waitForText("Places")
        // No place is labelled "invite": Settings stays listed while Library drops out, so
        // matching uses words the entries do not show.
        search("invite")
        gone("Library")
        compose.onNodeWithText("Settings").performClick()
        // "Your teams" appears on the settings screen, confirming the tap opened that place.
        compose.waitForText("Your teams")
    }
}
