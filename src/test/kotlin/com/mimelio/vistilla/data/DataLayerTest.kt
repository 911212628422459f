/*
 * Checks the data layer under a plain Application rather than the app's own. It confirms that
 * packaged resource ids keep fixed values. It checks that SessionCookies persist a session across
 * instances and supply the Api's Cookie header. It also checks that Api calls send the expected
 * method, path, query and JSON body to a local HTTP server. That last test records each exchange
 * as one line and answers every request with the same empty JSON lists.
 */
package com.mimelio.vistilla.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mimelio.vistilla.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun packagedResourcesKeepTheCommittedIds() {
        // The ids are compared with fixed literals, so any resource change that shifts an id fails
        // here.
        assertEquals(0x7f0d002f, R.layout.player_view)
        assertEquals(0x7f110139, R.style.Theme_Vistilla)
        assertEquals("player_view", context.resources.getResourceEntryName(0x7f0d002f))
        assertEquals(0xFF2A7D94.toInt(), context.getColor(R.color.brand))
        assertEquals(2, context.resources.obtainTypedArray(R.array.com_google_android_gms_fonts_certs).length())
    }

    @Test
    fun aSessionOutlivesTheJarAndCountsOnAPort() {
        val url = "http://127.0.0.1:8080/api/auth/login".toHttpUrl()
        // One instance saves the cookie and a fresh one reads it back, so the session must be
        // stored beyond a single instance, keyed by host and port.
        SessionCookies(context).saveFromResponse(url, listOfNotNull(Cookie.parse(url, "sid=abc; Path=/; Max-Age=3600")))
        val again = SessionCookies(context)
        assertTrue(again.hasSession("127.0.0.1:8080"))
        // An Api pointed at the same server builds the Cookie header for a media URL on that host
        // from the stored session.
        assertEquals("sid=abc", Api(context).apply { server = "http://127.0.0.1:8080/" }.cookieHeader("http://127.0.0.1:8080/media/x"))
        // Clearing through one instance empties what a later instance reads.
        again.clear()
        assertFalse(SessionCookies(context).hasSession("127.0.0.1:8080"))
    }

    @Test
    fun theRequestsCarryWhatTheServerReads() = runBlocking {
        val seen = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                seen += "${x.requestMethod} ${x.requestURI} ${x.requestBody.readBytes().decodeToString()}"
                // Every call gets this same body, whatever its path.
                val body = """{"videos":[],"collections":[]}""".toByteArray()
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val api = Api(context)
            api.server = "http://127.0.0.1:${server.address.port}/"
            // The query's space goes out as a plus, and the default sort and limit are added, as
            // the first expected line shows.
            api.videos("t1", query = "tea time")
            api.react("c1", "👍")
            api.addMoment("v1", "🎉", 1500)
            api.dropAi("o1", "summary")
            // The GET and DELETE send no body, so their recorded lines end in a bare space.
            assertEquals(
                listOf(
                    "GET /api/videos?team_id=t1&q=tea+time&sort=new&limit=100 ",
                    "POST /api/comments/c1/reactions {\"emoji\":\"👍\"}",
                    "POST /api/videos/v1/moments {\"emoji\":\"🎉\",\"timecode_ms\":1500}",
                    "DELETE /api/orgs/o1/ai/summary ",
                ),
                seen,
            )
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0)
        }
    }
}
