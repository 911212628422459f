/*
 * Launches MainActivity under Robolectric against the AppRule's server and checks where the app
 * starts. The cases are the signed-out form, the library when signed in, sign-in again after a
 * failed session check, collection links, and a shared video that uploads. Each test sets up
 * server data through host.stub or the app's own Api inside runBlocking, then launches and waits
 * on screen text, because data arrives on other threads. The StandardTestDispatcher makes effects
 * resume on the main looper, which the waits run.
 */
package com.mimelio.vistilla

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.data.Upload
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics at a fixed 360 by 640 dp screen give the drawn picture real pixels at a known
 * size.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    /**
     * AppRule starts the server before each test, and afterwards tears down the launched
     * activities and resets process-wide state.
     */
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a phone (opening a collection link ends in a toast).
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** The README's start: the first screen, signed out, drawn into target/first-screen.png. */
    @Test
    fun startsSignedOutOnSignIn() {
        // get() returns the activity itself, so its window can be drawn below.
        val activity = host.launch().get()
        compose.waitForText("Forgot password")
        // Waiting for idle lets pending recompositions settle before the window is drawn.
        compose.waitForIdle()
        val root = activity.window.decorView
        // The bitmap takes the decor view's size, so draw copies the whole window into it.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The relative path resolves against the test's working directory; the absolute form makes
        // the printed path usable.
        val file = File("target/first-screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: $file")
    }

    @Test
    fun startsSignedInOnTheLibraryWithTheChannelsVideos() {
        // signIn creates the account on the server and logs in, so a session exists before the
        // activity starts.
        val me = host.signIn()
        host.stub.addVideo(me.teamId, "ana@example.test", "Quarterly demo")
        host.launch()
        compose.waitForText("Quarterly demo")
    }

    @Test
    fun aFirstSessionCheckTheServerFailsShowsSignIn() {
        host.signIn()
        // Every path under /down answers 404: the check fails, though not with a 401.
        host.app.api.server += "/down"
        host.launch()
        // A check that fails without a 401 still ends on the sign-in form, not the library.
        compose.waitForText("Forgot password")
    }

    @Test
    fun aCollectionLinkOpensItsChannelAndCollection() {
        val me = host.signIn()
        val api = host.app.api
        // The new channel comes back inside the response's team; single() then asserts that the
        // channel has exactly one collection.
        val channel = runBlocking { api.createChannel(me.orgId, "Launch") }.team
        runBlocking { api.createCollection(channel.id, "Launch cuts") }
        val collection = runBlocking { api.collections(channel.id) }.single()
        // The link carries both ids as query parameters under the server's /app path, delivered as
        // an ACTION_VIEW intent.
        host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("${api.server}/app?team=${channel.id}&collection=${collection.id}")))
        compose.waitForText("# Launch")
        // Only an open collection offers to close it (the filter chip reads "Launch cuts · 0" either way).
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Close the collection").fetchSemanticsNodes().isNotEmpty() }
        // Opening the link also stores the channel as the "team" setting in the vistilla.settings
        // preferences.
        assertEquals(channel.id, host.app.getSharedPreferences("vistilla.settings", 0).getString("team", null))
        // The channel switch cancels the load that was running; a cancelled load is no error.
        compose.onAllNodesWithText("The coroutine scope left the composition", substring = true).assertCountEquals(0)
    }

    @Test
    fun aCollectionLinkIntoTheShownChannelOpensItsCollection() {
        val me = host.signIn()
        val api = host.app.api
        // The collection here sits in the channel already shown after sign-in, so opening the link
        // needs no channel switch.
        val collection = runBlocking { api.createCollection(me.teamId, "Launch cuts"); api.collections(me.teamId) }.single()
        val inside = host.stub.addVideo(me.teamId, "ana@example.test", "Inside the cut")
        host.stub.addVideo(me.teamId, "ana@example.test", "Outside the cut")
        // Only one video moves into the collection; the other must be filtered out of the list, as
        // the count of zero below checks.
        runBlocking { api.moveToCollection(inside, collection.id) }
        host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("${api.server}/app?team=${me.teamId}&collection=${collection.id}")))
        compose.waitForText("Inside the cut")
        compose.onAllNodesWithText("Outside the cut").assertCountEquals(0)
    }

    @Test
    fun aSharedVideoUploadsIntoTheSelectedChannel() {
        val me = host.signIn()
        // The file's exact size of 300000 bytes must come back unchanged in the server's listing.
        val clip = File(host.app.cacheDir, "shared.mp4").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        // ACTION_SEND with EXTRA_STREAM hands the video over the way another app's share would,
        // pointing at the cache file.
        host.launch(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)))
        // Waiting on the screen runs the main looper, where the session check and the share resume.
        compose.waitForText("# General")
        // The upload's progress is read from the app's uploads flow; the wait ends once any entry
        // reaches Done.
        compose.waitUntil(15_000) { host.app.uploads.all.value.any { it.step == Upload.Step.Done } }
        val listed = runBlocking { host.app.api.videos(me.teamId) }.videos
        // The test expects the title to be the file name without its extension and the size to be
        // the bytes sent, as one pair for the only listed video.
        assertEquals(listOf("shared" to 300_000L), listed.map { it.title to it.sizeBytes })
    }
}
