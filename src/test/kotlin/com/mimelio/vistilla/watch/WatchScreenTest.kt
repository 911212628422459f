/*
 * Drives the watch screen of MainActivity under Robolectric against the server that host.stub
 * controls. It checks both what the screen shows and what the server holds afterwards. Each test
 * seeds one video with seed() and opens it in one of two ways: from the library, or through
 * watch(), which launches the activity with an "open" route. Most tests then let player() find the
 * ExoPlayer with its media and pause it. Waits go through until, see and gone, which poll the
 * Compose tree for up to 30 seconds. Server state is read back through the app's own api client
 * inside runBlocking.
 */
package com.mimelio.vistilla.watch

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.data.Moment
import com.mimelio.vistilla.data.links
import com.mimelio.vistilla.library.answer
import com.mimelio.vistilla.library.picture
import com.mimelio.vistilla.library.stored
import com.mimelio.vistilla.stub.Account
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class WatchScreenTest {
    /**
     * Gives the app, its api client, sign-in and launch. The compose rule is empty, so it attaches
     * to whatever activity host.launch starts.
     */
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a device: the player takes calls from its own thread only.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so it is read through host each time rather than captured once.
     */
    private val api get() = host.app.api
    /**
     * Set by seed(); tests read its teamId and orgId.
     */
    private lateinit var me: Account
    /**
     * Set by watch(), or directly by a test that launches without a route; the idle handler and
     * player() both read it.
     */
    private lateinit var activity: MainActivity

    /** Signs in with one video of 4096 bytes and 10 s in "General". */
    private fun seed(): String {
        me = host.signIn()
        return host.stub.addVideo(me.teamId, "ana@example.test", "Quarterly demo", ByteArray(4096) { it.toByte() })
    }

    /** Opens [route] the way a notification does. */
    private fun watch(route: String, title: String? = "Quarterly demo") {
        // get() yields the launched activity. The "open" extra carries a route such as
        // watch/v1?t=4000.
        activity = host.launch(Intent(host.app, MainActivity::class.java).putExtra("open", route)).get()
        // Robolectric draws no dialog window, and a text field asks for its last relayout at draw
        // time: the dialogs are laid out whenever the main thread idles, or Compose never goes idle.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
        Looper.getMainLooper().queue.addIdleHandler {
            // Only shown dialogs are handled, and only roots with pending Compose measure or
            // layout work and no View layout request already queued.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { root(it.window!!.decorView) }
                .filter { it.hasPendingMeasureOrLayout && !it.view.isLayoutRequested }.forEach { it.measureAndLayoutForTest() }
            // An idle handler stays installed while it returns true, so this one runs at every
            // idle of the test and drops itself once the activity is destroyed.
            !activity.isDestroyed
        }
        // A title waits for that text and then for the player's media. Null skips both, for
        // screens that never get a playable video, such as a missing one.
        title?.let { see(it); player() }
    }

    /**
     * The screen's player, from the PlayerView the picture draws into, once it has its media;
     * paused, since a playing player asks for every frame and the screen never rests.
     */
    private fun player(): ExoPlayer {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The view tree is searched anew on each poll, since the PlayerView may not exist yet or
        // may still lack a media item.
        until { find(activity.window.decorView)?.player?.currentMediaItem != null }
        return (find(activity.window.decorView)!!.player as ExoPlayer).apply { pause() }
    }

    // The machine is shared, so the waits are long.
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    private fun see(text: String, substring: Boolean = true) = compose.waitForText(text, 30_000, substring)
    /**
     * onAllNodesWithText matches whole texts by default, so a longer text that starts with the
     * same words does not hold this wait up.
     */
    private fun gone(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun tap(label: String) = compose.onNodeWithContentDescription(label).performClick()
    /**
     * Text alone could also match a title or a label; requiring a click action picks the button.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test
    fun aVideoTappedInTheLibraryOpensWithItsTitleAndPlaysThroughTheCache() {
        val id = seed()
        // With no route, the activity opens on the library, and the video is reached by tapping
        // its title.
        activity = host.launch().get()
        see("Quarterly demo")
        compose.onNodeWithText("Quarterly demo").performClick()
        val item = player().currentMediaItem!!.localConfiguration!!
        see("Comments")
        assertEquals(api.url("/media/videos/$id"), item.uri.toString())
        // The key is the video id plus its byte size, so after a cut the same video gets a new
        // key, as "$id:3277" shows further down.
        assertEquals("$id:4096", item.customCacheKey)
        // Bytes reach the cache only when the server took the session cookie.
        until { host.app.videoCache.getCachedBytes("$id:4096", 0, 4096) > 0 }
    }

    @Test
    fun aNotificationOpensAtItsTimeAndLeavingReportsTheView() {
        val id = seed()
        // t=4000 starts playback 4 s in. player() pauses it there, so the position stays 4000, and
        // the view reported on Back has watched 4000 ms.
        watch("watch/$id?t=4000")
        assertEquals(4000L, player().currentPosition)
        see("0:04")
        tap("Back")
        // The view is posted only as the screen is left, so poll until the one view arrives before
        // reading its average.
        until { runBlocking { api.analytics(id) }.views == 1 }
        assertEquals(4000L, runBlocking { api.analytics(id) }.avgWatchedMs)
    }

    @Test
    fun anEmojiMomentIsAddedAtThePlayersTimeAndShown() {
        val id = seed()
        watch("watch/$id?t=3000")
        // The moment takes the player's position, 3000 from the route, and belongs to the
        // signed-in user, hence mine = true in the expected Moment.
        compose.onNodeWithText("🎉").performClick()
        // Once saved, the emoji's button also shows its count, so wait for a node holding both "🎉"
        // and "1".
        until { compose.onAllNodes(hasText("🎉") and hasText("1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(Moment("🎉", 3000, true)), runBlocking { api.moments(id) }.moments)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theOwnerRenamesGivesAPictureMovesAndDeletesTheVideo() {
        val id = seed()
        // A second channel in the same workspace, the target for Move.
        val launch = runBlocking { api.createChannel(me.orgId, "Launch") }.team
        watch("watch/$id")
        tap("Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("Launch demo")
        button("Save").performClick()
        // The rename dialog's field is labelled Title; wait for the dialog to close before
        // checking the new name.
        gone("Title")
        compose.onNodeWithText("Launch demo").assertExists()
        assertEquals("Launch demo", runBlocking { api.video(id) }.video.title)
        tap("Image")
        compose.answer(activity, picture(host.app.cacheDir))
        see("Image saved")
        assertEquals(64 to 36, stored(api, runBlocking { api.video(id) }.video.thumbnailUrl!!))
        tap("Move")
        see("# Launch")
        button("# Launch").performClick()
        gone("Move to a channel")
        // After Move, the video belongs to Launch, which is why the check after the delete lists
        // Launch rather than General.
        assertEquals(launch.id, runBlocking { api.video(id) }.video.teamId)
        // The action row scrolls sideways: its button's own click, wherever the row stands.
        compose.onNodeWithContentDescription("Delete").performSemanticsAction(SemanticsActions.OnClick)
        see("Delete this recording?")
        button("Delete").performClick()
        gone("Comments")
        assertEquals(emptyList<Any>(), runBlocking { api.videos(launch.id) }.videos)
    }

    @Test
    fun aDeleteTheServerRefusesKeepsTheScreenAndSaysWhy() {
        val id = seed()
        watch("watch/$id")
        // The video is deleted through the api first, so the screen's own delete gets the server's
        // 404 with "No such video.".
        runBlocking { api.deleteVideo(id) }
        compose.onNodeWithContentDescription("Delete").performSemanticsAction(SemanticsActions.OnClick)
        see("Delete this recording?")
        button("Delete").performClick()
        // The server's message comes back as a toast, and the screen stays open with its comments.
        until { ShadowToast.getTextOfLatestToast() == "No such video." }
        see("Comments")
    }

    @Test
    fun linkButtonsAreSavedAndShown() {
        val id = seed()
        watch("watch/$id")
        tap("Links")
        // The fields are told apart by their labels, and the address is typed without a scheme.
        compose.onNode(hasSetTextAction() and hasText("Label")).performTextReplacement("Docs")
        compose.onNode(hasSetTextAction() and hasText("Website address")).performTextReplacement("docs.example.com")
        button("Done").performClick()
        gone("Add a link button for viewers")
        compose.onNodeWithText("Docs").assertExists()
        compose.onNodeWithText("docs.example.com").assertExists()
        assertEquals(listOf(Cta("Docs", "https://docs.example.com")), runBlocking { api.video(id) }.video.links)
    }

    @Test
    fun aCutSendsItsRangeAndTheScreenReloadsWhenReady() {
        val id = seed()
        // Keeps the cut video processing for 200 ms, long enough for the trimming notice to appear
        // and then go.
        host.stub.delayMs = 200
        watch("watch/$id")
        tap("Cut")
        compose.onNode(hasSetTextAction() and hasText("0:00")).performTextReplacement("0:02")
        // After the replacement, the start field reads 0:02, and its IME action applies the new
        // start.
        compose.onNode(hasSetTextAction() and hasText("0:02")).performImeAction()
        // From a 10 s video, keeping 0:02 to the end leaves 8 s.
        see("Keeping 0:02 to 0:10 (0:08)")
        button("Cut").performClick()
        see("Trimming this recording")
        gone("Trimming this recording… it will play in a moment.")
        // Bytes scale with time: 4096 × 2000 / 10000 = 819 is the first byte kept, leaving 4096 −
        // 819 = 3277 bytes and 8000 ms.
        val cut = runBlocking { api.video(id) }.video
        // The stored bytes are cut in proportion: 4096 from 819 on.
        assertEquals(8000L to 3277L, cut.durationMs to cut.sizeBytes)
        // The player reloads with the new byte size in its cache key.
        assertEquals("$id:3277", player().currentMediaItem!!.localConfiguration!!.customCacheKey)
    }

    /** Chapters come from the AI stand-in, which hears the time-coded comments. */
    private fun chapters(id: String) = runBlocking {
        // With no delay, the transcript requested below is ready at once, so the chapters are
        // there when the screen opens.
        host.stub.delayMs = 0
        // Two time-coded comments, at 1 s and 6 s. Each chapter title is the first five words of
        // one: "Intro of the demo today" and "Numbers for the quarter so".
        api.postComment(id, "Intro of the demo today please", 1000, null)
        api.postComment(id, "Numbers for the quarter so far", 6000, null)
        api.requestTranscript(id)
    }

    @Test
    fun theOwnerRemovesAChapter() {
        val id = seed()
        chapters(id)
        watch("watch/$id")
        // The comment "Intro of the demo today please" may show first: wait for the chapter itself.
        see("Intro of the demo today", substring = false)
        // A long press on a chapter is what asks to remove it.
        compose.onNodeWithText("Intro of the demo today").performTouchInput { longClick() }
        see("Remove this chapter?")
        button("Remove").performClick()
        gone("Intro of the demo today")
        compose.onNodeWithText("Numbers for the quarter so").assertExists()
        // Only the other chapter is left on the server.
        assertEquals(listOf("Numbers for the quarter so"), runBlocking { api.chapters(id) }.map { it.title })
    }

    @Test
    fun aMemberGetsNoOwnerActionsAndCannotRemoveChapters() {
        val id = seed()
        chapters(id)
        // Ben is a plain member of the channel and not the uploader.
        host.stub.addMember(me.teamId, "ben@example.test", "secret-pass", "Ben")
        // The app's client is signed in as Ben before the screen opens.
        runBlocking { api.login("ben@example.test", "secret-pass") }
        watch("watch/$id")
        see("Intro of the demo today", substring = false)
        compose.onNodeWithText("Intro of the demo today").performTouchInput { longClick() }
        compose.waitForIdle()
        // After idling, neither the owner's Rename action nor the dialog from the long press
        // exists; one query counts both.
        assertEquals(0, compose.onAllNodes(hasContentDescription("Rename") or hasText("Remove this chapter?")).fetchSemanticsNodes().size)
    }

    @Test
    fun backLeavesFullScreenBeforeTheScreen() {
        val id = seed()
        watch("watch/$id")
        // Full screen hides the comments and lets the sensor turn the screen.
        tap("Full screen")
        gone("Comments")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        // Back leaves full screen first: the watch screen stays, and the orientation goes back to
        // unspecified.
        activity.onBackPressedDispatcher.onBackPressed()
        see("Comments")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun theSpeedButtonSetsThePlayersSpeed() {
        val id = seed()
        watch("watch/$id")
        val player = player()
        // Each tap steps the speed up: 1× to 1.25×, then 1.25× to 1.5×.
        compose.onNodeWithText("1×").performClick()
        see("1.25×")
        assertEquals(1.25f, player.playbackParameters.speed)
        // Full screen and back compose the bar anew: it still reads the player's speed and goes on from it.
        tap("Full screen")
        gone("Comments")
        see("1.25×")
        tap("Full screen")
        see("Comments")
        compose.onNodeWithText("1.25×").performClick()
        see("1.5×")
        assertEquals(1.5f, player.playbackParameters.speed)
    }

    @Test
    fun aTapOnTheVolumeLevelSetsThePlayersVolume() {
        watch("watch/${seed()}")
        tap("Sound")
        compose.waitForIdle()
        // The level opens between the Sound and Full screen buttons, inside its own padding.
        val sound = compose.onNodeWithContentDescription("Sound").fetchSemanticsNode().boundsInRoot
        val full = compose.onNodeWithContentDescription("Full screen").fetchSemanticsNode().boundsInRoot
        val (start, end) = with(compose.density) { sound.right + 2.dp.toPx() to full.left - 8.dp.toPx() }
        // Taps 30% of the way along the level, at the Sound button's height. For example, with
        // start 100 px and end 300 px, the tap lands at x = 160.
        compose.onRoot().performTouchInput { click(Offset(start + (end - start) * 0.3f, sound.center.y)) }
        compose.waitForIdle()
        // The 0.02 tolerance absorbs rounding between the tap position and the level's width.
        assertEquals(0.3f, player().volume, 0.02f)
    }

    @Test
    fun aVideoStillProcessingPlaysOnceReady() {
        val id = seed()
        host.stub.delayMs = 3000
        // The cut keeps 0 to 5000 of 10000 ms, so 2048 of the 4096 bytes. The 3 s delay keeps the
        // video processing while the screen opens.
        runBlocking { api.cutVideo(id, 0, 5000) }
        // No title wait here: the processing notice is checked instead, and player() then waits
        // for the media.
        watch("watch/$id", title = null)
        see("Getting it ready…")
        assertEquals("$id:2048", player().currentMediaItem!!.localConfiguration!!.customCacheKey)
    }

    @Test
    fun theWatchTourWalksFromThePictureToTheBar() {
        watch("watch/${seed()}")
        tap("Show tour")
        // The tour's first step is about the picture, and Next moves it to the bar.
        see("The picture")
        button("Next").performClick()
        see("The bar")
    }

    @Test
    fun aMissingVideoShowsTheServersWords() {
        seed()
        // The route names an id the server does not have, so the screen shows the server's own 404
        // message.
        watch("watch/v404", title = null)
        see("No such video.")
    }
}
