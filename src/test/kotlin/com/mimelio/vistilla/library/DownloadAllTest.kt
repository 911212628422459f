/*
 * Checks a collection's Download all from end to end. A signed-in user with one video in a
 * collection taps Download all on the collection's card and waits for the toast. The test then
 * reads Robolectric's shadow DownloadManager to confirm that one request was queued, for the
 * video's download URL, carrying the same Cookie header api would send. AppRule supplies the app,
 * its stub server and the sign-in, and the compose rule runs effects on a StandardTestDispatcher.
 */
package com.mimelio.vistilla.library

import android.app.DownloadManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.AppRule
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A collection's Download all, which ends in a toast: toasts need the main thread. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class DownloadAllTest {
    @get:Rule val host = AppRule()
    // Effects resume on the main thread, as on a phone, rather than on the thread a server call ended on.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use reads the api of host.app as it is at that moment, not one captured
     * before the rule set it up.
     */
    private val api get() = host.app.api
    private val ana = "ana@example.test"

    @Test @Config(qualifiers = TALL)
    fun downloadAllQueuesTheReadyRecordingsWithTheSessionCookie() {
        val me = host.signIn()
        val id = host.stub.addVideo(me.teamId, ana, "Teaser")
        // The collection is made and the video moved into it before launch, so the first load
        // already shows the folder.
        runBlocking { api.createCollection(me.teamId, "Keep"); api.moveToCollection(id, api.collections(me.teamId).single().id) }
        host.launch()
        compose.shows("Collections")
        compose.more("Keep"); compose.tap("Download all")
        // waitUntil checks for up to 30 seconds until the newest toast has this exact text, with
        // its count of one recording.
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "Downloading 1 recording…" }
        val downloads = shadowOf(host.app.getSystemService(DownloadManager::class.java))
        // getRequest(0) is the first request enqueued; the count below makes sure it is also the
        // only one.
        val queued = shadowOf(downloads.getRequest(0))
        assertEquals(1, downloads.requestCount)
        assertEquals(api.url("/media/videos/$id/download"), queued.uri.toString())
        // The Cookie header must equal what api builds for that same URL, so DownloadManager
        // fetches the file as the signed-in user.
        assertEquals(api.cookieHeader(queued.uri.toString()), queued.requestHeaders.single { it.first == "Cookie" }.second)
    }
}
