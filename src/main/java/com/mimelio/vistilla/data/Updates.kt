package com.mimelio.vistilla.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.mimelio.vistilla.BuildConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/** App update check and install. The server exposes the current
 *  build at /assets/app/version.json beside the APK itself (vistilla.apk); this
 *  downloads the APK and opens Android's package installer. */
class Updates(private val context: Context, private val api: Api) {
    /** The newer release, or null if this build is current (or the check failed). */
    suspend fun check(): Release? = runCatching {
        val release = api.json.decodeFromString<Release>(
            api.raw(
                "GET",
                "/assets/app/version.json",
            ),
        )
        // Only releases with a version code above this build's count as updates.
        if (release.code > BuildConfig.VERSION_CODE) {
            release
        } else {
            null
        }
    }.getOrNull()

    /** Downloads the APK, then opens the installer to apply it. */
    suspend fun install(progress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply(File::mkdirs)
        val apk = File(dir, "vistilla.apk")
            val response = api.client.newCall(
                Request.Builder()
                    .url(api.url("/assets/app/vistilla.apk")).build(),
            ).await()
            response.use {
                if (!it.isSuccessful) throw ApiException(it.code, "The update could not be downloaded.")
                val body = it.body ?: throw ApiException(0, "The update could not be downloaded.")
                val total = body.contentLength().coerceAtLeast(1)
                apk.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(65_536)
                        var sent = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }
                            out.write(buffer, 0, read)
                            sent += read
                            progress((sent.toFloat() / total).coerceAtMost(1f))
                        }
                    }
                }
            }

        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
        )
    }
}
