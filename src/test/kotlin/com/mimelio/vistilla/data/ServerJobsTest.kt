/*
 * Exercises the data layer's Api and Uploads against a StubServer that is started anew for each
 * test, under Robolectric. Each test puts users, members or videos straight into the stub. It then
 * makes the same calls the app makes (login, register and verify, me, videos, comments,
 * notifications) and checks both the values returned and the server's error text. For the upload
 * test, PickedFiles answers name and size queries on a content URI, so Uploads reads the file as
 * it would from a system picker. Calls only work after start() has pointed api at the stub's
 * address.
 */
package com.mimelio.vistilla.data

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.stub.StubServer
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The data layer's jobs, against the stand-in server in stubs/. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ServerJobsTest {
    /**
     * Robolectric's application context, handed to Api and Uploads and used for the cache
     * directory and the content resolver.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stub = StubServer()
    private lateinit var api: Api

    @Before
    fun start() {
        // A new Api for each test, so no session carries over from one test to the next; its
        // server is whatever address stub.start() returns.
        api = Api(context).apply { server = stub.start() }
    }

    /**
     * JUnit runs this after every test, passed or failed, so the next start() never finds the stub
     * still running.
     */
    @After
    fun stop() = stub.stop()

    @Test
    fun signInThenMe() = runBlocking {
        // The workspace named here is the organisation me() later reports, with the user as owner
        // of one team called General, as asserted below.
        stub.addUser("ada@example.test", "secret-1", "Ada", workspace = "Acme")
        assertEquals("Ada", api.login("ada@example.test", "secret-1").name)
        assertTrue(api.signedIn)
        // single() fails the test if the user belongs to zero organisations or to more than one.
        val org = api.me().orgs.single()
        assertEquals(listOf("Acme", "owner", "General"), listOf(org.name, org.role, org.teams.single().name))
    }

    @Test
    fun registerThenVerifyTheMailedCode() = runBlocking {
        // Registration answers with verify set instead of signing in; the code is read back from
        // the stub through codeFor, and verify with it signs the user in, as the next assertions
        // check.
        val answer = api.register("bo@example.test", "Bo", "secret-2", "Bluebird")
        assertTrue(answer.verify)
        assertEquals("Bo", api.verify("bo@example.test", stub.codeFor("bo@example.test")!!).name)
        assertTrue(api.signedIn)
        assertEquals("Bluebird", api.me().orgs.single().name)
    }

    @Test
    fun aWrongPasswordGivesTheServersWords() {
        stub.addUser("ada@example.test", "secret-1", "Ada")
        // assertThrows takes a plain block, so the suspend call gets its own runBlocking here
        // instead of the whole test body running in one.
        val e = assertThrows(ApiException::class.java) { runBlocking { api.login("ada@example.test", "nope") } }
        // The exception carries the HTTP status and the server's own message, which is checked
        // word for word.
        assertEquals(401, e.status)
        assertEquals("Wrong email or password.", e.message)
    }

    @Test
    fun aLargeFileGoesUpInPartsAndIsListed() = runBlocking {
        val team = stub.addUser("ada@example.test", "secret-1", "Ada").teamId
        api.login("ada@example.test", "secret-1")
        // More bytes than one PART_SIZE, so the file cannot go up as a single part; Random seeded
        // with 7 gives the same bytes on every run.
        val bytes = Random(7).nextBytes(Uploads.PART_SIZE + 300_000)
        val file = File(context.cacheDir, "demo.mp4").apply { writeBytes(bytes) }
        // As a picker hands it over: a content URI whose provider tells the name and size.
        val uri = Uri.parse("content://$PICKED/demo.mp4")
        // Registers PickedFiles under the PICKED authority so queries on the URI reach it; the
        // bytes themselves come from the input stream supplier on the next line, since the
        // provider has no openFile.
        Robolectric.setupContentProvider(PickedFiles::class.java, PICKED)
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        val uploads = Uploads(context, api)
        // start returns a key while the upload runs on its own; the loop checks uploads.all every
        // 50 ms until that entry is no longer active or 30 seconds have passed.
        val key = uploads.start(uri, team, null)
        val deadline = System.currentTimeMillis() + 30_000
        while (uploads.all.value.single { it.key == key }.active && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // If the deadline ran out, the step is not Done and this fails instead of hanging.
        assertEquals(Upload.Step.Done, uploads.all.value.single().step)
        val video = api.videos(team).videos.single()
        // The title is the picked name "demo.mp4" without its extension.
        assertEquals(listOf("demo", "ready"), listOf(video.title, video.status))
        // The parts come back joined in order, from the stored media.
        val media = api.client.newCall(Request.Builder().url(api.url(video.mediaUrl)).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, media)
    }

    @Test
    fun aTimedCommentAndItsReplyComeBack() = runBlocking {
        val team = stub.addUser("ada@example.test", "secret-1", "Ada").teamId
        val video = stub.addVideo(team, "ada@example.test", "Demo")
        api.login("ada@example.test", "secret-1")
        // 1500 is the timecode in milliseconds; a null parent makes this a top-level comment.
        api.postComment(video, "Nice intro", 1500, null)
        val first = api.comments(video).comments.single()
        // A reply: no timecode, and its parent is the first comment's id.
        api.postComment(video, "Thanks", null, first.id)
        val all = api.comments(video).comments
        // The comments come back in the order they were posted, so the reply is second in both
        // lists.
        assertEquals(listOf(1500L, null), all.map { it.timecodeMs })
        assertEquals(listOf(null, first.id), all.map { it.parentId })
        assertEquals("Ada", all[1].author.name)
    }

    @Test
    fun anotherMembersCommentRaisesANoticeThatWatchingClears() = runBlocking {
        val team = stub.addUser("ada@example.test", "secret-1", "Ada").teamId
        stub.addMember(team, "cy@example.test", "secret-3", "Cy")
        val video = stub.addVideo(team, "ada@example.test", "Demo")
        // Cy posts and then logs out, so Ada's notice comes from another member's comment.
        api.login("cy@example.test", "secret-3")
        api.postComment(video, "Looks good", 2000, null)
        api.logout()
        api.login("ada@example.test", "secret-1")
        // One comment from someone else gives exactly one unread notice.
        val notices = api.notifications()
        assertEquals(1, notices.unread)
        assertEquals(listOf(video, "Cy", 2000L), notices.notifications.single().let { listOf(it.videoId, it.actor?.name, it.timecodeMs) })
        // Marking the video read clears its notice, so unread goes back to zero.
        api.markVideoRead(video)
        assertEquals(0, api.notifications().unread)
    }
}

/**
 * The authority shared by the provider's registration and the content URI; the two must match for
 * queries to reach PickedFiles.
 */
private const val PICKED = "com.mimelio.vistilla.test.picked"

/** Names and sizes the files of the app's cache, as a document provider does. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Finds the cache file named by the URI's last path segment and returns one row with its
     * display name and byte length, whatever projection, selection or sort is asked for.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        File(context!!.cacheDir, uri.lastPathSegment!!).let { f ->
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
        }
    /**
     * Every URI reports video/mp4.
     */
    override fun getType(uri: Uri) = "video/mp4"
    /**
     * Inserts add nothing and return null; delete and update below change nothing and report zero
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
