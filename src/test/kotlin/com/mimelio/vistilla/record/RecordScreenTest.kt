/*
 * Tests the record screen's paths after a recording, and its camera and tour. ended() stands in
 * for the recording service: it sets ScreenRecordService.state and launches MainActivity with open
 * set to record. A finished take is published to the selected channel and then found on the server
 * with its size. A failed one shows its error once, and both paths leave the service's current
 * state Idle. The camera test checks that CameraX hands out its provider, and the tour test checks
 * the screen's own tour.
 */
package com.mimelio.vistilla.record

import android.Manifest
import android.content.Intent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import com.mimelio.vistilla.data.Upload
import com.mimelio.vistilla.service.ScreenRecordService
import com.mimelio.vistilla.service.ScreenRecording
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
// A phone's height, so that whole forms show without scrolling.
@Config(qualifiers = "w400dp-h900dp")
class RecordScreenTest {
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a phone, rather than on the thread a server call ended on.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** What the recording service does when a recording ends: it sets its state and reopens the app on record. */
    private fun ended(result: ScreenRecording) {
        // Sets the service's state first, so the activity finds the result when it opens on the
        // record screen.
        ScreenRecordService.state.value = result
        host.launch(Intent(host.app, MainActivity::class.java).putExtra("open", "record"))
    }

    @Test
    fun publishingAFinishedRecordingUploadsItToTheSelectedChannel() {
        val me = host.signIn()
        val api = host.app.api
        val launch = runBlocking { api.createChannel(me.orgId, "Launch") }.team
        // Makes Launch the selected team; apply updates the preferences in memory at once, so the
        // launch that follows reads it.
        host.app.getSharedPreferences("vistilla.settings", 0).edit().putString("team", launch.id).apply()
        // 200,000 bytes, which is the size later checked on the server.
        val take = File(host.app.cacheDir, "screen-1.mp4").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }

        ended(ScreenRecording.Finished(take, 4_000))
        compose.waitForText("Publishes to #Launch")
        compose.onNodeWithText("Publish").performClick()
        // any, because the wait only needs this one upload to reach Done.
        compose.waitUntil(15_000) { host.app.uploads.all.value.any { it.step == Upload.Step.Done } }
        assertEquals(listOf(200_000L), runBlocking { api.videos(launch.id) }.videos.map { it.sizeBytes })
        // After publishing, the service's state returns to Idle.
        assertEquals(ScreenRecording.Idle, ScreenRecordService.current.value)
    }

    @Test
    fun aFailedRecordingReopensTheRecordScreenWithItsError() {
        host.signIn()
        ended(ScreenRecording.Failed("The recording was too short to keep."))
        compose.waitForText("New recording")
        compose.waitForText("The recording was too short to keep.")
        // Shown once: the next visit starts clean.
        assertEquals(ScreenRecording.Idle, ScreenRecordService.current.value)
    }

    @Test
    fun theCameraModeReachesCameraXThroughTheManifest() {
        host.signIn()
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The open extra takes the app straight to the record screen.
        host.launch(Intent(host.app, MainActivity::class.java).putExtra("open", "record"))
        compose.waitForText("New recording")
        compose.onNodeWithText("Camera").performClick()
        // Flip appears once the camera mode is on screen.
        compose.waitUntil { compose.onAllNodesWithContentDescription("Flip").fetchSemanticsNodes().isNotEmpty() }
        // The stage asked CameraX for its provider; without camera2 named in the manifest it throws.
        val cameraX = ProcessCameraProvider.getInstance(host.app)
        // getInstance returns a future; once it is done, get() rethrows any failure, which fails
        // the test.
        compose.waitUntil(30_000) { cameraX.isDone }
        cameraX.get()
    }

    @Test
    fun theRecordScreensTourWalksItsChoices() {
        host.signIn()
        host.launch()
        compose.waitForText("# General")
        compose.onNodeWithContentDescription("Record").performClick()
        compose.waitForText("New recording")
        // Waits until exactly one Show tour node exists, since onNodeWithContentDescription fails
        // when it finds more than one.
        compose.waitUntil { compose.onAllNodesWithContentDescription("Show tour").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Show tour").performClick()
        compose.waitForText("1 of 6")
        // The tour's first step describes the camera choice.
        compose.waitForText("Records you with the front or back camera.")
    }
}
