package com.mimelio.vistilla

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.mimelio.vistilla.service.ScreenRecordService
import com.mimelio.vistilla.service.ScreenRecording
import com.mimelio.vistilla.stub.Account
import com.mimelio.vistilla.stub.StubServer
import com.mimelio.vistilla.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * The stand-in server on a free port of 127.0.0.1 with the app's `server` setting pointed at it,
 * and MainActivity started the way Android starts it.
 */
class AppRule : ExternalResource() {
    val stub = StubServer()
    val app: VistillaApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        app.api.server = stub.start()
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    override fun after() {
        // Leaving releases what the screens hold, such as the watch screen's player and its thread.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        stub.stop()
        // Process-wide state outlives a test in Robolectric's shared class loader.
        MainActivity.pendingRoute.value = null
        MainActivity.pendingCollection.value = null
        ScreenRecordService.state.value = ScreenRecording.Idle
    }

    /** A person with a workspace and a first channel, signed in through the app's own client. */
    fun signIn(email: String = "ana@example.test", name: String = "Ana"): Account =
        stub.addUser(email, "secret-pass", name, "Studio").also {
            runBlocking { app.api.login(email, "secret-pass") }
        }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
}

/** Waits for [text] to show: the app's data comes from the server on other threads. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000, substring: Boolean = true) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
