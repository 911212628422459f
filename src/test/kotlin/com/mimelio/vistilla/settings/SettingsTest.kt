/*
 * Exercises the settings screen through the whole app. openSettings signs Ana in, lets a test seed
 * the server first, launches MainActivity and taps the avatar to reach settings. The helpers find
 * controls by text or content description and poll until icons or dialogs exist, because most
 * cards fill in only after the server answers. Each test acts in the UI, then checks the result
 * twice: on screen, and on the server through the app's api client or the stored preferences.
 */
package com.mimelio.vistilla.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.stub.Account
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The settings screen's jobs, reached from the library as a person would. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Wider than 320dp, a text field in a dialog never lets Compose idle under Robolectric (its issue 8460).
@Config(qualifiers = "w320dp-h900dp")
class SettingsTest {
    @get:Rule val host = AppRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so it is read through host.app on every use instead of being captured when the
     * test object is built.
     */
    private val api get() = host.app.api
    /**
     * Set only by open, so tests must call open or openSettings before reading it.
     */
    private lateinit var screen: ActivityController<MainActivity>

    /**
     * Reads the app's own settings store, where 0 is Context.MODE_PRIVATE; it returns null for a
     * key never written.
     */
    private fun setting(key: String) = host.app.getSharedPreferences("vistilla.settings", 0).getString(key, null)

    /** Signs Ana in, runs [before], and opens settings. */
    private fun openSettings(before: (Account) -> Unit = {}): Account = host.signIn().also { before(it); open("A") }

    /** From the library, through the signed-in person's avatar (showing their [initial]). */
    private fun open(initial: String) {
        // The controller is kept so the photo test can reach the live activity and feed it picker
        // results.
        screen = host.launch()
        // Waiting for the General channel's heading means the library has loaded the signed-in
        // data.
        compose.waitForText("# General")
        // Requiring a click action along with the initial picks the avatar button and not some
        // other "A" text; Bo's avatar shows "B".
        compose.onNode(hasText(initial) and hasClickAction()).performClick()
        compose.waitForText("Your teams")
    }

    // Taps are the control's own click, wherever it stands: the cards above it fill in as the
    // server answers and move it, so a touch aimed before may land off the screen.
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /** Waits for the button, which may come with the server's answer, then taps it. */
    private fun tapIcon(description: String) {
        // Waiting first matters because performSemanticsAction fails at once when no node matches.
        waitShown(description)
        compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
    }
    /** A dialog's node once the dialog has opened. */
    private fun dialog(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Limiting the match to nodes under a dialog keeps labels such as "Save" or "Delete"
        // elsewhere on the screen from matching.
        val node = matcher and hasAnyAncestor(isDialog())
        compose.waitUntil(30_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(node)
    }
    private fun inDialog(text: String) = dialog(hasText(text)).performClick()
    private fun dialogField() = dialog(hasSetTextAction())
    /**
     * Fields are found by their placeholder; scrolling brings the field into view before any
     * typing.
     */
    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasText(hint)).performScrollTo()
    private fun waitShown(description: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(description: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun renameYourselfThroughTheDialog() {
        openSettings()
        tapIcon("Change your name")
        dialogField().performTextReplacement("Ana Lima")
        inDialog("Save")
        compose.waitForText("Name updated")
        compose.onNodeWithText("Your name").assertDoesNotExist()
        // The name is read back from the server, so the save went beyond the screen.
        assertEquals("Ana Lima", runBlocking { api.me() }.user.name)
    }

    @Test
    fun aNewChannelAppearsOpensAndCanBeRenamedAndDeleted() {
        val me = openSettings()
        // A channel can go only while its team keeps another.
        compose.onNodeWithContentDescription("Delete the channel General").assertDoesNotExist()
        tap("New channel")
        dialogField().performTextInput("Launch")
        inDialog("Create channel")
        // Creating a channel also selects it: the empty-collections line names it and the "team"
        // preference holds its id.
        compose.waitForText("No collections in # Launch.")
        val launch = runBlocking { api.me() }.orgs.single().teams.single { it.name == "Launch" }
        assertEquals(launch.id, setting("team"))

        tapIcon("Rename the channel Launch")
        dialogField().performTextReplacement("Launches")
        inDialog("Rename")
        compose.waitForText("No collections in # Launches.")

        tapIcon("Delete the channel Launches")
        inDialog("Delete channel")
        // The delete icon vanishing shows the channel is gone; the selection then falls back to
        // General.
        waitGone("Delete the channel Launches")
        compose.waitForText("No collections in # General.")
        // Only the original channel's id remains in the organisation.
        assertEquals(listOf(me.teamId), runBlocking { api.me() }.orgs.single().teams.map { it.id })
    }

    @Test
    fun aNewTeamIsRefusedForATakenNameThenMadeAndDeleted() {
        // Bo's own organisation is named "Orbit", so that name is taken when Ana types it.
        openSettings { host.stub.addUser("bo@example.test", "secret-pass", "Bo", "Orbit") }
        // A team can go only while its owner keeps another.
        compose.onNodeWithContentDescription("Delete the team Studio").assertDoesNotExist()
        tap("New team")
        dialogField().performTextInput("Orbit")
        // The check runs while the name is typed, before any tap, and keeps the create button
        // disabled.
        compose.waitForText("This name is taken.")
        compose.onNodeWithText("Create team").assertIsNotEnabled()

        dialogField().performTextReplacement("Nimbus")
        // Retried because the button is enabled only once the new name has been checked;
        // assertIsEnabled throws until then.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Create team").assertIsEnabled() }.isSuccess }
        inDialog("Create team")
        tapIcon("Delete the team Nimbus")
        inDialog("Delete team")
        waitGone("Delete the team Nimbus")
        // Only Ana's original organisation remains after the delete.
        assertEquals(listOf("Studio"), runBlocking { api.me() }.orgs.map { it.name })
    }

    @Test
    fun anInviteIsSentCopiedAndRevoked() {
        val me = openSettings()
        field("someone@example.com").performTextInput("bo@example.test")
        tapIcon("Send invite")
        // Sending puts the invite link on the clipboard for Ana to pass on herself.
        compose.waitForText("Link copied: send it yourself.")
        val invite = runBlocking { api.invites(me.teamId) }.single()
        val clipboard = host.app.getSystemService(ClipboardManager::class.java)
        assertEquals(invite.url, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The invite URL is built on the app's own server address under /join/.
        assertTrue(invite.url, invite.url.startsWith(api.server + "/join/"))

        // Clearing first proves the next clipboard text came from the Copy link button and not
        // from the send.
        clipboard.clearPrimaryClip()
        tapIcon("Copy link")
        compose.onNodeWithText("Link copied").assertExists()
        assertEquals(invite.url, clipboard.primaryClip!!.getItemAt(0).text.toString())

        tapIcon("Revoke invite")
        inDialog("Revoke")
        compose.waitForText("No invites waiting.")
        assertEquals(emptyList<Any>(), runBlocking { api.invites(me.teamId) })
    }

    @Test
    fun aMemberIsRemovedButTheOnlyOwnerCannotLeave() {
        val me = openSettings { host.stub.addMember(it.teamId, "bo@example.test", "secret-pass", "Bo") }
        // Two people: Ana and the Bo seeded before launch.
        compose.waitForText("2 people")
        // Ana, the channel's only owner, is offered no way to leave it.
        compose.onNodeWithContentDescription("Leave this channel").assertDoesNotExist()
        tapIcon("Remove Bo")
        inDialog("Remove")
        compose.waitForText("1 person")
        assertEquals(listOf("Ana"), runBlocking { api.members(me.teamId) }.map { it.name })
    }

    @Test
    fun aiSettingsAreSavedAndTested() {
        val me = openSettings()
        compose.waitForText("Paste the API key")
        // Both Save and Test stay disabled while the key field is empty.
        compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Test").assertIsNotEnabled()
        field("Paste the API key").performTextInput("sk-test-4321")
        tap("Save")
        // After saving, only the key's last four characters, 4321 from sk-test-4321, are shown,
        // and the key is tested right away.
        compose.waitForText("Saved …4321")
        compose.waitForText("Tested just now")
        tap("Test")
        compose.waitForText("Works. Summaries will be generated with it.")
        val saved = runBlocking { api.aiSettings(me.orgId) }.summary!!
        // The stored vendor and model are checked, though the test only typed a key.
        assertEquals(listOf("openai", "gpt-4o-mini"), listOf(saved.vendor, saved.model))
    }

    @Test
    fun theStorageCardShowsTheWorkspacesRecordings() {
        openSettings { host.stub.addVideo(it.teamId, "ana@example.test", "Demo") }
        // The count reflects the one video seeded before launch.
        compose.waitForText("1 recordings")
    }

    @Test
    fun theSettingsTourWalksTheSections() {
        openSettings()
        tapIcon("Show tour")
        // The settings tour has nine steps.
        compose.waitForText("1 of 9")
        compose.onNodeWithText("Tap your photo to change it", substring = true).assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.waitForText("2 of 9")
    }

    @Test
    fun theDocumentationOpensInTheBrowser() {
        openSettings()
        tap("Documentation")
        val opened = shadowOf(host.app).nextStartedActivity
        // Compared as one pair, so a failure shows both the action and the address.
        assertEquals(Intent.ACTION_VIEW to api.url("/docs/"), opened.action to opened.dataString)
    }

    @Test
    fun signOutReturnsToTheSignInScreen() {
        openSettings()
        tap("Sign out")
        // The sign-in screen shows "Forgot password".
        compose.waitForText("Forgot password")
        // The sign-in screen shows at once; the session ends when the server has answered.
        compose.waitUntil(30_000) { compose.waitForIdle(); !api.signedIn }
    }

    @Test
    fun aPickedPhotoIsUploadedSquareAndCanBeRemoved() {
        openSettings()
        // The live activity is needed so its shadow can hand out the started picker intent and
        // take back a result.
        val activity = screen.get()
        val picture = File(host.app.cacheDir, "wide.png")
        // A 400 by 300 picture, wider than tall, so the check below shows the upload comes out
        // square.
        picture.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        fun pick(result: Int, data: Intent?) {
            compose.onNode(hasText("A") and hasClickAction()).performScrollTo().performClick()
            // Idling first makes sure the picker intent has been started before it is read.
            compose.waitForIdle()
            val asked = shadowOf(activity).nextStartedActivityForResult
            // Answers the picker with the given result code and data, as the other app would.
            shadowOf(activity).receiveResult(asked.intent, result, data)
        }
        // Closing the picker without a choice uploads nothing.
        pick(Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertNull(runBlocking { api.me() }.user.avatarUrl)
        // A file that is no picture: the decoder's refusal is said, and nothing is uploaded.
        pick(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(host.app.cacheDir, "notes.png").apply { writeText("no picture") })))
        // The message shown is the decoder's own exception text.
        compose.waitForText("Failed to create image decoder")
        assertNull(runBlocking { api.me() }.user.avatarUrl)

        pick(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.waitForText("Photo updated")
        val url = runBlocking { api.me() }.user.avatarUrl!!
        // The avatar path goes through api.url and is fetched with the app's own HTTP client.
        val jpeg = api.client.newCall(Request.Builder().url(api.url(url)).build()).execute().use { it.body!!.bytes() }
        val square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The 400 by 300 source comes back as a 256 by 256 image.
        assertEquals(listOf(256, 256), listOf(square.width, square.height))

        tapIcon("Remove photo")
        compose.waitForText("Photo removed")
        assertNull(runBlocking { api.me() }.user.avatarUrl)
    }

    @Test
    fun darkModeSetsTheThemeBothWays() {
        openSettings()
        // onNode requires a single match, so the screen must have exactly one toggleable node, the
        // dark mode switch.
        val switch = compose.onNode(isToggleable())
        switch.assertIsOff().performSemanticsAction(SemanticsActions.OnClick)
        switch.assertIsOn()
        // Each toggle writes "dark" or "light" to the "theme" preference at once.
        assertEquals("dark", setting("theme"))
        switch.performSemanticsAction(SemanticsActions.OnClick)
        switch.assertIsOff()
        assertEquals("light", setting("theme"))
    }

    @Test
    fun aCollectionIsDeletedAfterTheConfirmation() {
        // Created through the api before launch, so the collections card lists it when settings
        // opens.
        val me = openSettings { runBlocking { api.createCollection(it.teamId, "Launch cuts") } }
        tapIcon("Delete the collection Launch cuts")
        inDialog("Delete collection")
        compose.waitForText("No collections in # General.")
        assertEquals(emptyList<Any>(), runBlocking { api.collections(me.teamId) })
    }

    // Rules: who may do what, and what the screen does when the server says no.

    @Test
    fun aMemberSeesNoAdminCardsAndLeavesForTheirOwnChannel() {
        // Ana is added without signIn so that Bo, added to Ana's team, can be the one logged in.
        val ana = host.stub.addUser("ana@example.test", "secret-pass", "Ana", "Studio")
        val bo = host.stub.addMember(ana.teamId, "bo@example.test", "secret-pass", "Bo")
        runBlocking { api.login("bo@example.test", "secret-pass") }
        open("B")
        compose.waitForText("2 people")
        // Bo starts on Ana's team, the one he was added to.
        assertEquals(ana.teamId, setting("team"))
        // A member sees neither the invite card nor the AI settings card.
        listOf("Invite someone", "Transcripts and summaries").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        compose.onNodeWithContentDescription("Remove Ana").assertDoesNotExist()

        tapIcon("Leave this channel")
        inDialog("Leave")
        compose.waitForText("1 person")
        // After leaving, the selection moves to Bo's own team.
        assertEquals(bo.teamId, setting("team"))
        // The member list is then read as Ana, the channel's owner.
        runBlocking { api.login("ana@example.test", "secret-pass") }
        assertEquals(listOf("Ana"), runBlocking { api.members(ana.teamId) }.map { it.name })
    }

    @Test
    fun anInviteTheServerRefusesKeepsTheAddressAndSaysWhy() {
        openSettings { host.stub.addMember(it.teamId, "bo@example.test", "secret-pass", "Bo") }
        field("someone@example.com").performTextInput("bo@example.test")
        tapIcon("Send invite")
        compose.waitForText("bo@example.test is already in this channel.")
        // The refused address stays in the field so it can be corrected.
        compose.onNode(hasSetTextAction() and hasText("bo@example.test")).assertExists()
        // No invite was created.
        compose.onNodeWithText("No invites waiting.").assertExists()
    }

    @Test
    fun choosingAChannelManagesItsPeopleBelow() {
        // A local lateinit, because the id is set inside the lambda that openSettings runs before
        // launching.
        lateinit var launch: String
        openSettings {
            launch = runBlocking { api.createChannel(it.orgId, "Launch") }.team.id
            host.stub.addMember(launch, "bo@example.test", "secret-pass", "Bo")
        }
        // At first the selected channel has only Ana.
        compose.waitForText("1 person")
        // Tapping the channel selects it; the people section below then loads its members and the
        // choice is stored.
        tap("Launch")
        compose.waitForText("2 people")
        assertEquals(launch, setting("team"))
    }
}
