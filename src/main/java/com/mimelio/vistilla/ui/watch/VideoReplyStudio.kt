/*
 * Records a short camera clip in a full-screen dialog, plays it back on a loop, and uploads it as
 * a video reply. After camera permission, CameraX binds a preview and a video capture to the
 * lifecycle, and the record button starts and stops a recording into a cache file. When the
 * recording is finalized, the camera is released and the screen switches to playback, and Retake
 * clears the clip so the camera is bound again. Post hands the clip to post(), which reserves an
 * upload slot, sends the bytes in parts or whole, completes the upload, and records the reply
 * against a parent comment.
 */
package com.mimelio.vistilla.ui.watch

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.Coral
import com.mimelio.vistilla.util.timecode
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recording cap in milliseconds; 180_000 is three minutes. It is checked on each status event,
 * which stops the recording.
 */
private const val MAX_MS = 180_000L

// Upload chunk size when the reservation hands out a multipart URL.
private const val PART_SIZE = 8 * 1024 * 1024

/**
 * start() checks RECORD_AUDIO itself before enabling audio, so the lint check on that call is
 * suppressed.
 */
@SuppressLint("MissingPermission")
@Composable
fun VideoReplyStudio(
    videoId: String,
    teamId: String,
    myName: String?,
    parentId: String?,
    parentName: String?,
    atMs: Long,
    close: () -> Unit,
    posted: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Starts from the current camera grant, so an already granted camera skips the request.
    var allowed by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Only CAMERA decides the outcome: a denied microphone still allows recording without sound,
    // and a denied camera closes the studio.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        allowed = it[Manifest.permission.CAMERA] == true
        if (!allowed) close()
    }
    LaunchedEffect(Unit) {
        if (!allowed) permission.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }
    var front by remember { mutableStateOf(true) }
    // The finalized clip; non-null swaps the preview for playback and stops the camera binding
    // effect from binding.
    var file by remember { mutableStateOf<File?>(null) }
    var elapsed by remember { mutableLongStateOf(0L) }
    var recording by remember { mutableStateOf<Recording?>(null) }
    // Copied from elapsed when the clip is finalized; 0 is sent to complete as null.
    var lengthMs by remember { mutableLongStateOf(0L) }
    // Progress label during upload; while non-null, Close, Retake, Post and dialog dismissal are
    // all disabled.
    var posting by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The comment a first attempt made to hang the reply on, kept so a retry hangs on it too.
    val thread = remember { mutableStateOf<String?>(null) }
    // Set when Close leaves mid-recording: the clip that recording finalizes is deleted, not kept.
    var closed by remember { mutableStateOf(false) }
    // Asks for HD and otherwise falls back to a lower quality, or one higher than SD. It is
    // remembered so that every rebind uses the same recorder.
    val capture = remember {
        VideoCapture.withOutput(
            Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))).build(),
        )
    }
    val preview = remember { Preview.Builder().build() }
    // One PreviewView is kept across recompositions, so the AndroidView factory and the preview
    // surface provider share the same view.
    val view = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }

    // Recorder stop is asynchronous, and the clip arrives later as a Finalize event in start's
    // callback. Clearing recording switches the button back at once.
    fun stop() {
        recording?.stop()
        recording = null
    }

    fun start() {
        // The timestamp gives each take its own cache file.
        val out = File(context.cacheDir, "reply-${System.currentTimeMillis()}.mp4")
        val audio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // A persistent recording keeps going when its use case is rebound, so Flip during
        // recording continues the same clip.
        val prepared = capture.output.prepareRecording(context, FileOutputOptions.Builder(out).build()).asPersistentRecording()
        // Events arrive on the main executor, so the state writes below happen on the main thread.
        recording = (if (audio) prepared.withAudioEnabled() else prepared).start(ContextCompat.getMainExecutor(context)) {
            if (it is VideoRecordEvent.Status) {
                // Nanoseconds to milliseconds: 2_500_000_000 ns becomes 2500 ms.
                elapsed = it.recordingStats.recordedDurationNanos / 1_000_000
                if (elapsed >= MAX_MS) stop()
            } else if (it is VideoRecordEvent.Finalize && closed) {
                out.delete()
            } else if (it is VideoRecordEvent.Finalize && out.length() > 0) {
                lengthMs = elapsed
                file = out
                runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
            }
        }
    }

    // Runs again on flip, on grant, and when Retake clears file. It returns early while a clip is
    // shown.
    LaunchedEffect(front, allowed, file) {
        if (!allowed || file != null) return@LaunchedEffect
        // getInstance().get() blocks until the provider is ready, so it is fetched off the main
        // thread.
        val provider = withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(context).get() }
        // Releases the previous selector's use cases before binding the newly chosen camera.
        provider.unbindAll()
        preview.setSurfaceProvider(view.surfaceProvider)
        // Bind failures are swallowed, so the preview stays empty instead of crashing.
        runCatching {
            provider.bindToLifecycle(owner, if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
        }
    }
    // When the dialog leaves composition, any recording is stopped and the camera released.
    DisposableEffect(Unit) {
        onDispose {
            recording?.stop()
            runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        }
    }
    // The dialog cannot be dismissed while an upload is running.
    Dialog(onDismissRequest = { if (posting == null) close() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Read once into a local so the branches below can smart-cast it.
            val current = file
            if (current == null) AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
            else AndroidView(factory = {
                VideoView(it).apply {
                    setVideoPath(current.absolutePath)
                    setOnPreparedListener { mp -> mp.isLooping = true; this@apply.start() }
                }
            }, modifier = Modifier.fillMaxSize())
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Stops any recording and deletes the recorded clip before leaving; a clip still
                // recording is deleted once it is finalized.
                IconButton(onClick = { closed = true; stop(); current?.delete(); close() }, modifier = Modifier.clip(CircleShape).background(Color.Black.copy(0.45f)), enabled = posting == null) { Text("Close") }
                Spacer(Modifier.width(10.dp))
                Text(if (parentName != null) "Video reply to $parentName" else "Video reply at ${atMs.timecode()}", Modifier.weight(1f), color = Color.White)
                // Flip appears only before a clip exists. Toggling front reruns the binding
                // effect.
                if (current == null) IconButton(onClick = { front = !front }, modifier = Modifier.clip(CircleShape).background(Color.Black.copy(0.45f))) { Text("Flip") }
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(bottom = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                error?.let { Text(it, color = Color(0xFFFFB4A9), modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) }
                if (current != null) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Deletes the take and clears file, which makes the binding effect bind the
                    // camera again. thread is kept, so a later post reuses its comment.
                    OutlinedButton(onClick = { current.delete(); file = null; elapsed = 0 }, enabled = posting == null, shape = RoundedCornerShape(18.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)) { Text("Retake") }
                    // State is passed as setter lambdas and a MutableState, so the coroutine can
                    // update the label and error and keep the created comment id.
                    Button(onClick = { post(scope, { posting = it }, { error = it }, videoId, teamId, atMs, myName, parentId, lengthMs, posted, current, thread) }, enabled = posting == null, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(18.dp)) { Text(posting ?: "Post") }
                } else {
                    if (recording != null) Text("${elapsed.timecode()} / ${MAX_MS.timecode()}", Modifier.padding(bottom = 14.dp), color = Color.White)
                    // Toggles between start and stop, and is disabled until camera permission is
                    // granted.
                    Box(
                        Modifier.size(78.dp).border(4.dp, Color.White, CircleShape).padding(8.dp).clip(CircleShape)
                            .clickable(enabled = allowed) { if (recording == null) start() else stop() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The inner shape is a circle while idle and a rounded square while
                        // recording.
                        Box(Modifier.size(if (recording == null) 58.dp else 30.dp).clip(if (recording == null) CircleShape else RoundedCornerShape(8.dp)).background(Coral))
                    }
                }
            }
        }
    }
}

/**
 * Launches the upload on the given scope. On success it deletes the clip and calls posted. On
 * failure it clears the label and shows the error, leaving Post enabled for a retry.
 */
internal fun post(scope: CoroutineScope, setPosting: (String?) -> Unit, setError: (String?) -> Unit, videoId: String, teamId: String, atMs: Long, myName: String?, parentId: String?, lengthMs: Long, posted: () -> Unit, clip: File, thread: MutableState<String?>) {
    // Set before launching so the buttons are disabled at once.
    setPosting("Posting…"); setError(null)
    scope.launch {
        // Any exception from the steps below becomes the shown error.
        runCatching {
            val api = VistillaApp.instance.api
            // Without a parent comment, a new one is created at the current time to hang the reply
            // on, once: [thread] keeps it for a retry.
            val parent = parentId ?: thread.value ?: api.postCommentId(videoId, "Replied with a video.", atMs, null).also { thread.value = it }
            // Parts are read from the clip one at a time, so a long clip is never held whole.
            val size = clip.length().toInt()
            val name = "Reply from ${myName ?: "a teammate"}"
            // The reservation carries the byte size and the parent comment. It returns either a
            // multipart part URL or a single proxy URL.
            val slot = api.reserveReply(teamId, name, "video/mp4", size.toLong(), parent)
            val partUrl = slot.partUrl
            if (partUrl != null) {
                var sent = 0
                var part = 1
                while (sent < size) {
                    // For a 20 MiB clip, the parts cover 0–8 MiB, 8–16 MiB and 16–20 MiB, numbered
                    // 1, 2 and 3 and appended to partUrl.
                    val end = min(size, sent + PART_SIZE)
                    // Opens the file for each part and reads exactly end − sent bytes from offset
                    // sent.
                    val bytes = withContext(Dispatchers.IO) { RandomAccessFile(clip, "r").use { f -> ByteArray(end - sent).also { f.seek(sent.toLong()); f.readFully(it) } } }
                    // Progress counts bytes already sent plus this part's bytes: 8 MiB sent plus 4
                    // MiB of a 20 MiB clip shows 60%.
                    api.putPart("$partUrl$part", bytes, slot.contentType) { setPosting("Posting… ${(sent + it) * 100 / size}%") }
                    sent = end
                    part++
                }
            } else {
                // Without a part URL, the whole clip is read and sent in one request.
                api.putPart(slot.proxyPutUrl, withContext(Dispatchers.IO) { clip.readBytes() }, slot.contentType) { setPosting("Posting… ${it * 100 / size}%") }
            }
            // The duration is sent only when known, together with the byte size.
            api.complete(slot.videoId, lengthMs.takeIf { it > 0 }, null, null, size.toLong())
            // With a given parent, the reply comment is posted after the upload. Otherwise the
            // comment created above already holds it.
            if (parentId != null) api.postComment(videoId, "Replied with a video.", null, parentId)
        }.onSuccess { clip.delete(); posted() }.onFailure {
            setPosting(null)
            setError(it.message ?: "The reply could not be posted.")
        }
    }
}
