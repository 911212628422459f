package com.mimelio.vistilla.ui.library

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.i18n.I18n

/**
 * Downloads every ready recording in a collection, each as its own file via
 * the system DownloadManager. Pages through the collection's videos, then for
 * each ready one enqueues a download into
 * Downloads/Vistilla/<collection>/<title>.<ext>, and toasts how many were
 * queued. On failure it records the error message instead.
 */
suspend fun downloadCollection(
    api: Api,
    team: Team,
    collection: Collection,
    context: Context,
    error: MutableState<String?>,
) {
    // Replaces characters not allowed in file names and caps the length.
    fun sanitize(s: String): String {
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe become
        // hyphens, so "a/b" yields "a-b".
        val cleaned = s.replace(Regex("[\\\\/:*?\"<>|]"), "-").trim()
        // A blank name falls back to a fixed name so no path segment is empty.
        return if (cleaned.isEmpty()) "Vistilla" else cleaned.take(80)
    }

    runCatching {
        val all = buildList {
            var offset = 0
            while (true) {
                val page = api.videos(
                    teamId = team.id,
                    collectionId = collection.id,
                    limit = 100,
                    offset = offset,
                )
                addAll(page.videos)
                // A page shorter than the limit is the last. For example, 250 videos come back as
                // 100, 100 and 50. An exact multiple of 100 costs one extra empty request.
                if (page.videos.size < 100) break
                offset += 100
            }
        }
        val ready = all.filter { it.status == "ready" }
        val dm = context.getSystemService(DownloadManager::class.java)
        for (v in ready) {
            val url = api.url("/media/videos/${v.id}/download")
            val ext = when {
                v.contentType.contains("webm") -> "webm"
                v.contentType.contains("quicktime") -> "mov"
                else -> "mp4"
            }
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(v.title)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "Vistilla/${sanitize(collection.name)}/${sanitize(v.title)}.$ext",
                )
            // The download runs in DownloadManager, not through api, so any cookie for this URL
            // must be attached by hand.
            val cookie = api.cookieHeader(url)
            if (cookie != null) request.addRequestHeader("Cookie", cookie)
            dm.enqueue(request)
        }
        // The count covers only ready recordings that were queued, not all videos.
        ready.size
    }.onSuccess { count ->
        val msg = when (count) {
            0 -> "No recordings to download in this collection."
            1 -> "Downloading 1 recording…"
            else -> "Downloading $count recordings…"
        }
        Toast.makeText(context, I18n.tr(msg), Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        error.value = e.message
    }
}
