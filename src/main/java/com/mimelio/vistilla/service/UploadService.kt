package com.mimelio.vistilla.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.mimelio.vistilla.R
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Upload
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.ui.i18n.I18n
import com.mimelio.vistilla.util.sizeText
import com.mimelio.vistilla.util.timeLeft
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps the process alive while an upload runs.
 *
 * Stays in the foreground while at least one upload is active and stops itself
 * as soon as none is. The notification shows the progress of the active upload.
 */
class UploadService : LifecycleService() {

    /**
     * Guards against repeated ensure() calls, so the collector runs once per service instance. The
     * foreground start runs on every start: each ensure() asks for it, even after a stop.
     */
    private var started = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // `dataSync` foreground type from Android Q on, none before.
        ServiceCompat.startForeground(
            this, NOTE_ID, note(null),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        if (!started) {
            started = true
            lifecycleScope.launch {
                // collectLatest drops work for a stale list when a newer one arrives. Each
                // emission either refreshes the notification or ends the service.
                VistillaApp.instance.uploads.all.collectLatest { list ->
                    val active = list.firstOrNull { it.active }
                    if (active == null) { // nothing left to upload: drop the notification and stop
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        getSystemService(NotificationManager::class.java)
                            .notify(NOTE_ID, note(active))
                    }
                }
            }
        }
        // Not restarted after the process is killed. ensure() has to start it again.
        return START_NOT_STICKY
    }

    fun note(u: Upload?): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val b = NotificationCompat.Builder(this, VistillaApp.CHANNEL_WORK)
            .setSmallIcon(R.drawable.ic_stat_upload)
            .setOngoing(true)          // not swipe-able
            .setOnlyAlertOnce(true)    // progress updates stay silent
            .setContentIntent(open)    // a tap opens the app
        // A null upload gives the placeholder used before the first list arrives: an indeterminate
        // bar.
        if (u == null) return b.setContentTitle(I18n.tr("Uploading"))
            .setProgress(0, 0, true).build()

        // Truncates rather than rounds, so a fraction of 0.999 shows 99%.
        val pct = (u.fraction * 100).toInt()
        b.setContentTitle(
            if (u.step == Upload.Step.Saving) {
                "${I18n.tr("Saving")} ${u.title}"
            } else {
                "${I18n.tr("Uploading")} ${u.title} · $pct%"
            },
        )
        // Blank parts are dropped, so an empty timeLeft leaves no trailing separator.
        b.setContentText(
            listOf(
                "${sizeText(u.sent)} of ${sizeText(u.total)}",
                timeLeft(u.secondsLeft),
            ).filter { it.isNotEmpty() }.joinToString(" · "),
        )
        // Indeterminate unless bytes are being sent.
        b.setProgress(1000, (u.fraction * 1000).toInt(), u.step != Upload.Step.Sending)
        return b.build()
    }

    companion object {
        private const val NOTE_ID = 41

        fun ensure(context: Context) {
            // This requires startForeground soon afterwards. The first onStartCommand does that
            // with note(null).
            context.startForegroundService(Intent(context, UploadService::class.java))
        }
    }
}
