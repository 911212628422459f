package com.mimelio.vistilla.watch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.library.stored
import com.mimelio.vistilla.stub.Account
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.ui.i18n.I18n
import com.mimelio.vistilla.ui.watch.post
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
@OptIn(ExperimentalTestApi::class)
class WatchPanesTest {
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a device (the player takes calls on its own thread
    // only); the waits below pump that dispatcher frame by frame.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val api get() = host.app.api
    private lateinit var me: Account
    private lateinit var activity: MainActivity
    /** The screen's player, from the PlayerView it draws into, and where it was sent. */
    private lateinit var player: ExoPlayer
    private lateinit var picture: PlayerView
    private val seeks = mutableListOf<Long>()

    /** Ana signed in with one 10 s video in "General"; its id. */
    private fun seed(): String {
        me = host.signIn()
        return host.stub.addVideo(me.teamId, "ana@example.test", "Quarterly demo", wav(), 10_000, "audio/wav")
    }

    /** Ten seconds of silence: a medium the player can open and seek in, unlike made-up bytes. */
    private fun wav(): ByteArray = ByteBuffer.allocate(80_044).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(80_036).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(80_000)
        while (hasRemaining()) put(0x80.toByte())
    }.array()

    /**
     * Opens the video from the library, as a person does, and pauses it: with no audio decoder
     * here the player would otherwise run to the end at once.
     */
    private fun open(intent: Intent? = null, tab: String = "Transcript") {
        activity = host.launch(intent).get()
        // Opened by an intent, the screen plays at once and never rests until paused below.
        if (intent == null) {
            see("Quarterly demo")
            compose.onNodeWithText("Quarterly demo").performClick()
        }
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            find(activity.window.decorView)?.takeIf { it.player?.isCurrentMediaItemSeekable == true }?.also {
                picture = it
                player = it.player as ExoPlayer
            } != null
        }
        player.pause()
        player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        see(tab)
    }

    /** Time-coded comments, which the stand-in's AI hears as speech, answered at once. */
    private fun said(id: String, vararg lines: Pair<String, Long>) {
        host.stub.delayMs = 0
        runBlocking { lines.forEach { (text, at) -> api.postComment(id, text, at, null) } }
    }

    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun comments(id: String) = runBlocking { api.comments(id) }.comments
    private fun await(timeoutMs: Long = 30_000, done: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.mainClock.advanceTimeByFrame(); done() }
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun see(text: String, substring: Boolean = true) = await { count(text, substring) > 0 }
    private fun gone(text: String) = await { count(text) == 0 }
    /**
     * Waits for a tap's seek, then pauses: a playing player asks for every frame, so the screen never
     * rests. With no audio decoder here it may have run on meanwhile, so it is put back where the tap sent it.
     */
    private fun seekedTo(ms: Long) {
        await { seeks.lastOrNull() == ms }
        player.pause()
        seek(ms)
    }
    /** Moves the player and lets the screen's quarter-second tick read it. */
    private fun seek(ms: Long) {
        player.seekTo(ms)
        compose.mainClock.advanceTimeBy(500)
    }
    /** The Comment button: its label is hidden from the merged tree. */
    private fun comment() = compose.onNode(hasText("Comment"), useUnmergedTree = true).performClick()
    private fun write(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    /** The reply studio's upload once the camera has written [clip]; what went wrong, if anything. */
    private fun upload(clip: File, id: String, atMs: Long, myName: String?, parentId: String?, lengthMs: Long, thread: MutableState<String?> = mutableStateOf(null)): String? {
        val done = AtomicBoolean()
        val error = AtomicReference<String?>()
        post(CoroutineScope(Dispatchers.IO), {}, { error.set(it) }, id, me.teamId, atMs, myName, parentId, lengthMs, { done.set(true) }, clip, thread)
        await(20_000) { done.get() || error.get() != null }
        return error.get()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCommentWrittenAtTheCurrentTimeWithAPictureShowsInThePaneAndOnTheServer() {
        val id = seed()
        open()
        seek(4000)
        comment()
        // The photo picker is another app: its answer is a picture on the device.
        compose.onNodeWithContentDescription("Add a picture").performClick()
        val picked = File(host.app.cacheDir, "board.png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }
        shadowOf(activity).apply {
            receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        await { compose.onAllNodesWithContentDescription("Remove this picture").fetchSemanticsNodes().size == 1 }
        write("The intro runs long")
        compose.onNodeWithText("At this moment").performClick()
        compose.onNodeWithContentDescription("Send").performClick()
        await { comments(id).isNotEmpty() }
        gone("At this moment")
        val posted = comments(id).single()
        assertEquals("The intro runs long" to 4000L, posted.body to posted.timecodeMs)
        assertEquals(40 to 30, stored(api, posted.images.single()))
        see("The intro runs long")
        gone("Add a comment")
    }

    @Test
    fun aDoubleTapOnThePicturesRightHalfJumpsFiveSecondsOn() {
        seed()
        open()
        seek(2000)
        val at = IntArray(2).also(picture::getLocationInWindow)
        compose.onRoot().performTouchInput { doubleClick(Offset(at[0] + picture.width * 0.75f, at[1] + picture.height / 2f)) }
        seekedTo(7000)
    }

    @Test
    fun aSlowPinchZoomsThePictureIn() {
        seed()
        open()
        val at = IntArray(2).also(picture::getLocationInWindow)
        val (x, y) = at[0] + picture.width / 2f to at[1] + picture.height / 2f
        // A second of small steps apart, each far under the 4% that a pinch out snaps back from.
        compose.onRoot().performTouchInput { pinch(Offset(x - 40, y), Offset(x - 100, y), Offset(x + 40, y), Offset(x + 100, y), 1000) }
        // The picture takes the zoom once the main thread has sent on the state's change.
        await { shadowOf(Looper.getMainLooper()).idle(); picture.scaleX > 1.5f }
    }

    @Test
    fun aReplyNestsUnderItsParentWithoutAMoment() {
        val id = seed()
        runBlocking { api.postComment(id, "Who owns the launch plan", null, null) }
        open()
        seek(3000)
        // The moment chip chosen for a new comment does not pin a reply.
        comment()
        compose.onNodeWithText("At this moment").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        button("Reply").performClick()
        see("Replying to Ana")
        write("Bo does, from Monday")
        compose.onNodeWithContentDescription("Send").performClick()
        await { comments(id).size == 2 }
        gone("Replying to Ana")
        val (parent, reply) = comments(id)
        assertEquals(parent.id to null, reply.parentId to reply.timecodeMs)
        see("Bo does, from Monday")
        val top = compose.onNodeWithText("Who owns the launch plan").fetchSemanticsNode().boundsInRoot
        val under = compose.onNodeWithText("Bo does, from Monday").fetchSemanticsNode().boundsInRoot
        assertTrue(under.left > top.left && under.top > top.bottom)
    }

    @Test
    fun aReactionAndResolvingChangeWhatThePaneShows() {
        val id = seed()
        runBlocking { api.postComment(id, "Colours are off at the end", null, null) }
        open()
        button("React").performClick()
        compose.onNodeWithText("🚀").performClick()
        see("🚀 1")
        button("Resolve").performClick()
        see("Resolved")
        assertTrue(comments(id).single().resolvedAt != null)
        button("Reopen").performClick()
        gone("Resolved")
        button("Resolve").assertExists()
        assertEquals(null, comments(id).single().resolvedAt)
        // A comment the server no longer has: the refused call reloads nothing and breaks nothing.
        runBlocking { api.deleteComment(comments(id).single().id) }
        val calls = api.client.dispatcher.executorService as ThreadPoolExecutor
        val sent = calls.completedTaskCount
        button("Resolve").performClick()
        // Once the call has come back, a few frames let its coroutine end.
        await { calls.completedTaskCount > sent }
        repeat(10) { Thread.sleep(10); compose.mainClock.advanceTimeByFrame() }
        button("Resolve").assertExists()
    }

    @Test
    fun aMemberPinsOnlyTheirOwnCommentAndCannotResolve() {
        val id = seed()
        runBlocking { api.postComment(id, "Owner note", null, null) }
        host.stub.addMember(me.teamId, "bo@example.test", "secret-pass", "Bo")
        runBlocking { api.login("bo@example.test", "secret-pass"); api.postComment(id, "Bo here", null, null) }
        open(Intent(host.app, MainActivity::class.java).putExtra("open", "watch/$id"))
        see("Bo here")
        seek(3000)
        assertEquals(0, count("Resolve"))
        button("Pin here").performClick()
        see("Unpin")
        assertEquals(listOf(null, 3000L), comments(id).map { it.timecodeMs })
        button("Unpin").performClick()
        see("Pin here")
        assertEquals(listOf(null, null), comments(id).map { it.timecodeMs })
    }

    @Test
    fun aCommentThatFailsToPostKeepsTheDraftAndSaysWhy() {
        val id = seed()
        open()
        comment()
        write("Lost words")
        runBlocking { api.deleteVideo(id) }
        compose.onNodeWithContentDescription("Send").performClick()
        see("No such video.")
        compose.onNodeWithText("Lost words").assertExists()
    }

    @Test
    fun theTranscriptShowsWhatWasSaidSeeksOnTapAndIsAskedForAgain() {
        val id = seed()
        said(id, "Welcome to the quarterly demo everyone" to 1000L, "Here are the numbers for this quarter" to 6000L)
        runBlocking { api.requestTranscript(id) }
        said(id, "Questions from the team come last today" to 8000L)
        open()
        compose.onNodeWithText("Transcript").performClick()
        see("Here are the numbers for this quarter")
        compose.onNode(hasText("Here are the numbers for this quarter") and hasClickAction()).performClick()
        seekedTo(6000)
        assertEquals(0, count("Questions from the team come last today"))
        button("Ask again").performClick()
        see("Questions from the team come last today")
    }

    @Test
    fun inArabicTheTranscriptIsAskedForInArabicAndShowsTheServersNote() {
        val id = seed()
        said(id, "Welcome to the quarterly demo everyone" to 1000L)
        runBlocking { api.requestTranscript(id) }
        I18n.set(host.app, "ar")
        try {
            // The watch screen's own words are Arabic too: its tabs read Transcript and Comments.
            open(tab = "النص")
            compose.onNodeWithText("التعليقات").assertExists()
            compose.onNodeWithText("النص").performClick()
            see("this server does not translate to ar")
        } finally {
            I18n.set(host.app, "en")
        }
    }

    @Test
    fun theSummaryIsAskedForShownAndItsPointsAndTopicsSeek() {
        val id = seed()
        said(id, "Welcome to the quarterly demo everyone" to 1000L, "Here are the numbers for this quarter" to 6000L)
        open()
        compose.onNodeWithText("Summary").performClick()
        see("No summary yet.")
        button("Ask again").performClick()
        see("Highlights")
        compose.onAllNodesWithText("Here are the numbers for this quarter")[0].performClick()
        seekedTo(6000)
        see("Now", false)
        compose.onNodeWithText("Play from 0:01", substring = true).performClick()
        seekedTo(1000)
    }

    @Test
    fun insightsShowTheViewsTheServerCounted() {
        val id = seed()
        runBlocking {
            api.reportView(id, "s1", 10_000, true)
            api.reportView(id, "s2", 4_000, false)
            api.reportView(id, "s3", 2_000, false)
        }
        open()
        compose.onNodeWithContentDescription("Insights").performClick()
        see("Recent viewers")
        compose.onNode(hasText("3")).assertExists()
        compose.onNode(hasText("Finished")).assertExists()
        // The player's clock may read 0:04 too: the viewer's row is the one beside "Recent viewers".
        compose.onNode(hasText("0:04") and hasAnySibling(hasText("Recent viewers"))).assertExists()
    }

    @Test
    fun invitesAreSentAndAPublicLinkIsMadeAndRevoked() {
        val id = seed()
        open()
        // The owner's action row scrolls sideways: the button's own click, wherever the row stands.
        compose.onNodeWithContentDescription("Share").performSemanticsAction(SemanticsActions.OnClick)
        see("Public link")
        write("bo@example.test, cy@example.test")
        button("Send invitations").performClick()
        // Each recipient's own row, not the field that still held both addresses.
        await { count("Not opened yet") == 2 }
        see("bo@example.test", false)
        see("cy@example.test", false)
        assertEquals(listOf("bo@example.test", "cy@example.test"), runBlocking { api.shares(id) }.map { it.recipientEmail })
        // Invitations are links for one person each: the public link stays off.
        compose.onNode(isToggleable()).assertIsOff().performClick()
        see("Anyone with the link can watch")
        compose.onNode(isToggleable()).assertIsOn()
        val link = runBlocking { api.shares(id) }.single { it.recipientEmail == null }
        compose.onNodeWithText(link.url).assertExists()
        compose.onNode(isToggleable()).performClick()
        see("Only the people you invite can watch.")
        assertTrue(runBlocking { api.shares(id) }.single { it.id == link.id }.revokedAt != null)
    }

    @Test
    fun aRecordedReplyGoesUpInPartsAndHangsOnItsParentComment() {
        val id = seed()
        runBlocking { api.postComment(id, "Show me the new flow", null, null) }
        val parent = comments(id).single()
        // Over 8 MB: two parts.
        val clip = File(host.app.cacheDir, "reply.mp4").apply { writeBytes(ByteArray(9 shl 20) { it.toByte() }) }
        assertEquals(null, upload(clip, id, 0, "Ana", parent.id, 2500))
        val reply = comments(id).first { it.id == parent.id }.videoReply!!
        val video = runBlocking { api.video(reply.id) }.video
        assertEquals(Triple("Reply from Ana", 9L shl 20, 2500L), Triple(video.title, video.sizeBytes, video.durationMs))
        assertEquals(listOf("Replied with a video."), comments(id).filter { it.parentId == parent.id }.map { it.body })
        assertFalse(clip.exists())
        open()
        compose.onNodeWithContentDescription("Play the video reply").performClick()
        see("Reply from Ana")
    }

    @Test
    fun aReplyClipWithoutAParentStartsAThreadAtItsMoment() {
        val id = seed()
        val clip = File(host.app.cacheDir, "reply.mp4").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        // Refused for storage once its thread is made: tried again, it hangs on that same thread.
        val made = mutableStateOf<String?>(null)
        host.stub.quotaBytes = 0
        assertEquals("This workspace is out of storage.", upload(clip, id, 7000, null, null, 0, made))
        host.stub.quotaBytes = 1L shl 30
        assertEquals(null, upload(clip, id, 7000, null, null, 0, made))
        val thread = comments(id).single()
        assertEquals("Replied with a video." to 7000L, thread.body to thread.timecodeMs)
        val video = runBlocking { api.video(thread.videoReply!!.id) }.video
        assertEquals(Triple("Reply from a teammate", 5000L, 0L), Triple(video.title, video.sizeBytes, video.durationMs))
    }
}
