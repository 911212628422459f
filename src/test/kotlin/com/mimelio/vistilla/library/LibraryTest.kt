/*
 * Compose UI tests for the library screen, with shared top-level helpers that other test files
 * also import. shows and gone check the semantics tree for up to 30 seconds; tap waits for a text
 * and then clicks it; more clicks the More button inside a titled card. answer and pick reply to
 * the activity's pending picker with a file URI, and picture and stored make a PNG and measure
 * what the server kept. Each test puts data into the stub server through api, launches the
 * activity through AppRule, acts through the UI, then checks the server's state through api.
 */
package com.mimelio.vistilla.library

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Upload
import com.mimelio.vistilla.service.UploadService
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Checks the semantics tree until at least one node shows the text; if 30 seconds pass first,
 * waitUntil throws instead of returning.
 */
fun ComposeTestRule.shows(text: String) = waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
/**
 * The opposite of shows: it waits until no node has the text, and so it also passes at once if the
 * text never appeared.
 */
fun ComposeTestRule.gone(text: String) = waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
/**
 * Waits for the text first so the click does not fail on a node not yet composed; onNodeWithText
 * then needs exactly one match.
 */
fun ComposeTestRule.tap(text: String) = shows(text).also { onNodeWithText(text).performClick() }
/** The ⋮ of the card titled [title]. */
fun ComposeTestRule.more(title: String) = onNode(hasContentDescription("More") and hasParent(hasText(title))).performClick()

/** Answers the picker the app opened with [file], as Android would. */
fun ComposeTestRule.answer(activity: Activity, file: File) {
    // Lets the click's effects run so the activity has started its picker before the shadow is
    // asked.
    waitForIdle()
    // The intent the app started for a result, which Robolectric records instead of opening
    // anything.
    val asked = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Taps upload, allows notifications and picks [file]. */
fun ComposeTestRule.pick(activity: Activity, file: File) {
    // Grants POST_NOTIFICATIONS before the tap, so the app finds it already held when the upload
    // starts.
    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    onNodeWithContentDescription("Upload a video").performClick()
    answer(activity, file)
}

/** A real PNG for the image pickers. */
fun picture(dir: File) = File(dir, "picture.png").apply { ImageIO.write(BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", this) }

/** The size of the picture the server keeps at [path], decoded as a phone does (native graphics). */
fun stored(api: Api, path: String): Pair<Int, Int> = api.client.newCall(Request.Builder().url(api.url(path)).build()).execute()
    .use { BitmapFactory.decodeStream(it.body!!.byteStream()) }.let { it.width to it.height }

/** Room for the whole list and sheet; not with a text field in a dialog (Robolectric #8460). */
internal const val TALL = "w400dp-h1400dp"

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val host = AppRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so it reads host.app.api only after the rule has set the app up.
     */
    private val api get() = host.app.api
    private val ana = "ana@example.test"

    @Test @Config(qualifiers = TALL)
    fun showsTheChannelsVideosAndFiltersMineAllAndACollection() {
        // Videos added for ana count as this user's own, as the Recorded by me filter shows below.
        val me = host.signIn()
        host.stub.addMember(me.teamId, "bo@example.test", "secret-pass", "Bo")
        host.stub.addVideo(me.teamId, ana, "Ana loose")
        host.stub.addVideo(me.teamId, "bo@example.test", "Bo loose")
        val cut = host.stub.addVideo(me.teamId, ana, "Launch cut")
        // With only one collection, single() finds it; moving the cut into it takes it out of the
        // All list.
        runBlocking { api.createCollection(me.teamId, "Launch"); api.moveToCollection(cut, api.collections(me.teamId).single().id) }
        host.launch()
        // All: the videos in no collection, and the folder.
        compose.shows("Bo loose"); compose.shows("Ana loose"); compose.shows("Collections"); compose.shows("1 recording")
        // All lists only the videos in no collection, so the one in Launch must not be there.
        compose.onAllNodesWithText("Launch cut").assertCountEquals(0)
        // Recorded by me shows the user's videos, including the one in a collection, and hides the
        // other member's video and the folders.
        compose.tap("Recorded by me")
        compose.shows("Launch cut"); compose.gone("Bo loose"); compose.gone("Collections")
        // The chip reads the collection's name and its count.
        compose.tap("Launch · 1")
        compose.gone("Ana loose"); compose.shows("Launch cut"); compose.shows("1 recording")
        compose.onNodeWithContentDescription("Close the collection").performClick()
        compose.shows("Bo loose")
    }

    @Test
    fun createsACollectionThroughTheDialog() {
        val me = host.signIn()
        host.launch()
        compose.shows("No recordings yet")
        compose.tap("New")
        // The dialog's name field is the only editable node, so hasSetTextAction finds exactly
        // one.
        compose.onNode(hasSetTextAction()).performTextInput("Launch cuts")
        compose.tap("Create")
        compose.shows("Launch cuts · 0")
        // An empty channel with a collection shows the folder, not the empty hint.
        compose.gone("No recordings yet")
        // Checks that the server stored the name, not only that the UI shows it.
        assertEquals(listOf("Launch cuts"), runBlocking { api.collections(me.teamId) }.map { it.name })
    }

    /**
     * Native graphics, so BitmapFactory in stored() decodes real pixels to measure.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun renamesGivesAPictureAndDeletesAVideoThroughItsSheet() {
        val me = host.signIn()
        val id = host.stub.addVideo(me.teamId, ana, "Draft take")
        // Sets the list layout through the same settings key that the sort test reads; commit
        // writes at once, before the launch reads it.
        host.app.getSharedPreferences("vistilla.settings", 0).edit().putString("library.layout", "list").commit()
        val activity = host.launch().get()
        compose.shows("Draft take")
        // Clear of the upload buttons, which cover the row's end on a small screen.
        compose.onNodeWithText("Draft take").performTouchInput { swipeUp() }
        compose.more("Draft take"); compose.tap("Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("Final take")
        // Among the nodes reading Rename, hasClickAction narrows the match to the one that can be
        // clicked.
        compose.onNode(hasText("Rename") and hasClickAction()).performClick()
        compose.shows("Final take")
        assertEquals(listOf("Final take"), runBlocking { api.videos(me.teamId) }.videos.map { it.title })
        compose.more("Final take"); compose.tap("Choose image")
        compose.answer(activity, picture(host.app.cacheDir))
        // The chosen image goes up without blocking the UI, so this checks the server until the
        // video has a thumbnail URL.
        compose.waitUntil(30_000) { runBlocking { api.video(id) }.video.thumbnailUrl != null }
        // 64 by 36 is the size picture() writes, so the stored image kept its dimensions.
        assertEquals(64 to 36, stored(api, runBlocking { api.video(id) }.video.thumbnailUrl!!))
        compose.more("Final take")
        // Swipes the sheet up so that Delete comes into view.
        compose.onNodeWithText("Open").performTouchInput { swipeUp() }
        compose.tap("Delete")
        // A confirmation dialog follows; its own Delete button is the second tap.
        compose.shows("Delete this recording?"); compose.tap("Delete")
        compose.shows("No recordings yet")
        assertEquals(emptyList<Any>(), runBlocking { api.videos(me.teamId) }.videos)
    }

    @Test @Config(qualifiers = TALL)
    fun movesAVideoIntoAndOutOfACollectionAndToAnotherChannel() {
        val me = host.signIn()
        val id = host.stub.addVideo(me.teamId, ana, "Pitch")
        // Reads the video from the server again each time it is called, so each assertion sees the
        // latest state.
        fun pitch() = runBlocking { api.video(id) }.video
        // Makes a collection named Keep and a second channel named Launch in the organisation; the
        // returned team is the new channel.
        val launch = runBlocking { api.createCollection(me.teamId, "Keep"); api.createChannel(me.orgId, "Launch") }.team
        host.launch()
        // Under Mine no folders show, so the sheet's "Keep" is the only one.
        compose.tap("Recorded by me"); compose.shows("Pitch")
        // The sheet lists the collection and the other channel by name: Keep moves the video into
        // the collection, and Launch later moves it to that channel.
        compose.more("Pitch"); compose.tap("Keep")
        compose.shows("Keep · 1")
        assertEquals(runBlocking { api.collections(me.teamId) }.single().id, pitch().collectionId)
        compose.tap("Keep · 1"); compose.shows("1 recording")
        compose.more("Pitch"); compose.tap("Take out of its collection")
        // Taken out while the collection is open, the video leaves that list, which is then empty.
        compose.shows("No recordings yet")
        assertEquals(null, pitch().collectionId)
        compose.tap("Recorded by me"); compose.shows("Pitch")
        compose.more("Pitch"); compose.tap("Launch")
        compose.shows("No recordings yet")
        // Moved to Launch, the video leaves this channel's Mine list, and the server now files it
        // under the new team.
        assertEquals(launch.id, pitch().teamId)
    }

    @Test
    fun anUploadPickedWhileACollectionIsOpenShowsAndLandsInIt() {
        val me = host.signIn()
        runBlocking { api.createCollection(me.teamId, "Keep") }
        host.stub.addVideo(me.teamId, ana, "Loose take")
        val activity = host.launch().get()
        // The loose video goes once the collection's own list has come, so no load is left to land late.
        compose.tap("Keep · 0"); compose.gone("Loose take"); compose.shows("No recordings yet")
        // 200,000 bytes, whose size is checked on the server afterwards.
        val clip = File(host.app.cacheDir, "Site tour.mp4").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        compose.pick(activity, clip)
        // While uploading, the row shows the file name without its extension.
        compose.shows("Site tour")
        // single() also checks that this is the only upload the app holds.
        compose.waitUntil(15_000) { host.app.uploads.all.value.single().step == Upload.Step.Done }
        compose.gone("Still uploading…")
        val listed = runBlocking { api.videos(me.teamId, collectionId = api.collections(me.teamId).single().id) }.videos
        // The video landed in the collection that was open, with its full size and ready status.
        assertEquals(listOf(Triple("Site tour", 200_000L, "ready")), listed.map { Triple(it.title, it.sizeBytes, it.status) })
    }

    @Test
    fun aFailedUploadShowsItsRowToRetryOrDismiss() {
        val me = host.signIn()
        val activity = host.launch().get()
        compose.shows("No recordings yet")
        val clip = File(host.app.cacheDir, "Big.mp4").apply { writeBytes(ByteArray(5_000)) }
        val full = "This workspace is out of storage."
        // A quota of zero makes the stub refuse the upload with the message above.
        host.stub.quotaBytes = 0
        compose.pick(activity, clip); compose.shows(full)
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.gone(full)
        // Dismiss removes the failed entry from Uploads itself, not only from the screen.
        assertEquals(emptyList<Any>(), host.app.uploads.all.value)
        compose.pick(activity, clip); compose.shows(full)
        // Raising the quota to 1 GiB (1 shl 30 bytes) before Try again lets the retry go through.
        host.stub.quotaBytes = 1L shl 30
        compose.tap("Try again")
        compose.gone(full); compose.shows("Big")
        assertEquals(listOf("Big"), runBlocking { api.videos(me.teamId) }.videos.map { it.title })
    }

    @Test
    fun anUploadAfterTheServiceStoppedPutsItBackInTheForeground() {
        // Robolectric records the intent that ensure sends instead of running it, so the service
        // is built from that intent and started with startId 1.
        UploadService.ensure(host.app)
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(host.app).nextStartedService).create().startCommand(0, 1)
        // No upload runs: the service leaves the foreground and stops itself.
        shadowOf(Looper.getMainLooper()).idle()
        // Both must hold: the service called stopSelf and left the foreground.
        assertTrue(shadowOf(service.get()).isStoppedBySelf && shadowOf(service.get()).isForegroundStopped)
        // The next upload's start reaches it before it is gone.
        service.startCommand(0, 2)
        // That start must bring the service back into the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun theTourStartsAndTheUpdateBannerShowsOnlyForANewerBuild() {
        host.signIn()
        val first = host.launch()
        compose.shows("No recordings yet")
        compose.onNodeWithContentDescription("Show tour").performClick()
        compose.shows("1 of 6")
        Thread.sleep(300) // the update check: one request to 127.0.0.1, started with the list's
        compose.onAllNodesWithText("Install").assertCountEquals(0)
        // The first activity is torn down so that the next launch is a fresh one and checks for an
        // update again.
        first.pause().stop().destroy()
        // A versionCode of 99 makes the stub advertise a build the app treats as newer, as the
        // banner check confirms.
        host.stub.versionCode = 99
        host.launch()
        compose.shows("Version 0.9.20 is ready"); compose.shows("Install")
        compose.onNodeWithContentDescription("Show tour").performClick()
        // With the update banner showing, the tour has one more step: 7 instead of 6.
        compose.shows("1 of 7")
    }

    /**
     * Sorts the titles by the top edge of their node, so the result is the order shown on screen;
     * each title must match exactly one node.
     */
    private fun order(vararg titles: String) =
        titles.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }.toList()

    @Test @Config(qualifiers = TALL)
    fun theSortAndLayoutChosenOrderTheListAndAreKept() {
        val me = host.signIn()
        // The order they are added in differs from their title order, so the wait below passes
        // only once the Title sort applies.
        listOf("banana", "Apple", "cherry").forEach { host.stub.addVideo(me.teamId, ana, it) }
        host.launch()
        compose.shows("Apple")
        // Tapping the control that reads Newest, then Title, picks the title sort.
        compose.tap("Newest"); compose.tap("Title")
        compose.waitUntil(30_000) { order("cherry", "banana", "Apple") == listOf("Apple", "banana", "cherry") }
        compose.onNodeWithContentDescription("list").performClick()
        val prefs = host.app.getSharedPreferences("vistilla.settings", 0)
        // Both choices are stored in vistilla.settings, under library.sort and library.layout.
        assertEquals("title" to "list", prefs.getString("library.sort", null) to prefs.getString("library.layout", null))
    }

    @Test @Config(qualifiers = TALL)
    fun aViewerGetsNoUploadAndOnlyOpenOnAnothersVideo() {
        val owner = host.stub.addUser(ana, "secret-pass", "Ana", "Studio")
        host.stub.addMember(owner.teamId, "vi@example.test", "secret-pass", "Vi", "viewer")
        host.stub.addVideo(owner.teamId, ana, "Kickoff")
        // Logs in as Vi directly through api and stores Ana's team as the chosen team, so the
        // library opens on her channel.
        runBlocking { api.login("vi@example.test", "secret-pass") }
        host.app.getSharedPreferences("vistilla.settings", 0).edit().putString("team", owner.teamId).commit()
        host.launch()
        compose.shows("Kickoff")
        // A viewer gets neither the upload nor the record button.
        listOf("Upload a video", "Record").forEach { compose.onAllNodesWithContentDescription(it).assertCountEquals(0) }
        compose.more("Kickoff"); compose.shows("Open")
        // The sheet of someone else's video offers Open and none of these.
        listOf("Rename", "Choose image", "Delete", "Move to channel").forEach { compose.onAllNodesWithText(it).assertCountEquals(0) }
    }

    @Test @Config(qualifiers = TALL)
    fun aFailedActionKeepsTheServersWordsThroughTheReload() {
        val me = host.signIn()
        host.stub.addVideo(me.teamId, ana, "Pitch")
        host.stub.addMember(me.teamId, "bo@example.test", "secret-pass", "Bo")
        host.stub.addVideo(me.teamId, "bo@example.test", "Bo loose")
        runBlocking { api.createCollection(me.teamId, "Keep") }
        host.launch()
        compose.shows("Bo loose")
        // Bo's video leaves the list once Mine's load is back, with the collections it read before the delete.
        compose.tap("Recorded by me"); compose.gone("Bo loose"); compose.shows("Keep · 0")
        // The collection is deleted on the server behind the app's back, so the chip is still
        // shown when the move is tried.
        runBlocking { api.deleteCollection(api.collections(me.teamId).single().id) }
        compose.more("Pitch"); compose.tap("Keep")
        // The reload after the action drops the deleted collection's chip.
        compose.gone("Keep · 0")
        // The server's error text is still shown after the reload.
        compose.onNodeWithText("No such collection.").assertExists()
    }

    @Test
    fun pollingGoesOnWhileAVideoStaysUploading() {
        val me = host.signIn()
        // Reserves a 4-byte upload slot without sending anything, so the video is listed as still
        // uploading.
        val slot = runBlocking { api.reserve(me.teamId, "Live take", "video/mp4", 4, null) }
        host.launch()
        compose.shows("Still uploading…")
        // The first poll finds it as it was.
        compose.mainClock.advanceTimeBy(6_500)
        Thread.sleep(500)
        // Sends the one part (the part URL with 1 appended) and completes the upload with a size
        // of 4, so the stub now holds the video as finished.
        runBlocking { api.putPart("${slot.partUrl}1", ByteArray(4), slot.contentType) {}; api.complete(slot.videoId, null, null, null, 4) }
        // The next poll then finds it finished and the label goes.
        compose.mainClock.advanceTimeBy(6_500)
        compose.gone("Still uploading…")
    }

    @Test @Config(qualifiers = TALL)
    fun pullingDownShowsWhatWasAddedSince() {
        val me = host.signIn()
        host.stub.addVideo(me.teamId, ana, "First")
        host.launch()
        compose.shows("First")
        host.stub.addVideo(me.teamId, ana, "Second")
        // Pulling the list down reloads it and brings in the video added after launch.
        compose.onNodeWithText("First").performTouchInput { swipeDown() }
        compose.shows("Second")
    }

    @Test @Config(qualifiers = TALL) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCollectionsSheetSharesItsLinkAndRemovesAndSetsItsImage() {
        val me = host.signIn()
        val id = host.stub.addVideo(me.teamId, ana, "Teaser")
        val keep = runBlocking {
            api.createCollection(me.teamId, "Keep")
            // Gives the collection an image first, so Remove image has something to clear.
            api.collections(me.teamId).single().id.also { api.moveToCollection(id, it); api.setCollectionImage(it, ByteArray(9)) }
        }
        fun image() = runBlocking { api.collections(me.teamId) }.single().imageUrl
        val activity = host.launch().get()
        compose.shows("Collections")
        compose.more("Keep"); compose.tap("Share")
        // Share starts a chooser; the intent it wraps travels in EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is the collection's name, a newline, then an app link carrying the team
        // and collection ids.
        assertEquals("Keep\n${api.server}/app?team=${me.teamId}&collection=$keep", sent.getStringExtra(Intent.EXTRA_TEXT))
        compose.more("Keep"); compose.tap("Remove image")
        // Removing first means the later wait for a non-null image can only pass on the newly
        // chosen picture.
        compose.waitUntil(30_000) { image() == null }
        compose.more("Keep"); compose.tap("Choose image")
        compose.answer(activity, picture(host.app.cacheDir))
        compose.waitUntil(30_000) { image() != null }
        assertEquals(64 to 36, stored(api, image()!!))
    }
}
