/*
 * Application subclass that builds the app-wide services once at process start and supplies Coil's
 * image loader. onCreate publishes the instance, initializes I18n, builds Api and hands it to
 * Uploads and Updates, restores ScreenRecordService, then registers the low-importance
 * notification channel. newImageLoader reads api.client, so it relies on onCreate having run
 * first.
 */
package com.mimelio.vistilla

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Updates
import com.mimelio.vistilla.data.Uploads
import com.mimelio.vistilla.service.ScreenRecordService
import com.mimelio.vistilla.ui.i18n.I18n
import java.io.File

class VistillaApp : Application(), ImageLoaderFactory {

    lateinit var api: Api; private set
    lateinit var uploads: Uploads; private set
    lateinit var updates: Updates; private set

    /** Shared across the app, capped at 400 MB. */
    val videoCache: SimpleCache by lazy {
        // Evicts least recently used entries once the videos folder exceeds 419,430,400 bytes; the
        // cache is only built on first access.
        SimpleCache(File(cacheDir, "videos"), LeastRecentlyUsedCacheEvictor(400L * 1024 * 1024), StandaloneDatabaseProvider(this))
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so it is already available while the steps below run.
        instance = this

        I18n.init(this)

        api = Api(this)
        uploads = Uploads(this, api)
        updates = Updates(this, api)
        ScreenRecordService.restore(this)

        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_WORK, "Uploads and recording", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows a video while it uploads, and while the screen is recorded."
            }
        )
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(api.client)
            .crossfade(true)
            .build()

    companion object {
        lateinit var instance: VistillaApp
            private set

        // Id of the notification channel registered in onCreate.
        const val CHANNEL_WORK = "work"
    }
}
