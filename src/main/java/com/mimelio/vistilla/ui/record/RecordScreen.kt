package com.mimelio.vistilla.ui.record

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.service.ScreenRecordService
import com.mimelio.vistilla.service.ScreenRecording
import com.mimelio.vistilla.service.UploadService
import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.GlowBackground
import com.mimelio.vistilla.ui.components.StatusBanner
import com.mimelio.vistilla.ui.components.TourHost
import com.mimelio.vistilla.ui.components.TourState
import com.mimelio.vistilla.ui.components.TourStep
import com.mimelio.vistilla.ui.components.rememberTour
import com.mimelio.vistilla.ui.components.tourAgainStep
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.Coral
import com.mimelio.vistilla.util.timecode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Record the screen, the camera or both, then review the take and publish it to the selected
 * channel. A finished screen recording comes back here through [ScreenRecordService.current].
 */
@Composable
fun RecordScreen(model: AppModel, onDone: () -> Unit) {
    val context = LocalContext.current
    val tour = rememberTour()
    val error = remember { mutableStateOf<String?>(null) }
    val stage = remember { mutableStateOf<Stage?>(null) }
    val blur = remember { mutableStateOf(false) }
    val withCamera = remember { mutableStateOf(false) }
    val sound = remember { mutableStateOf(true) }
    // The camera clip under review; a screen recording is reviewed from the service's state.
    var clip by remember { mutableStateOf<File?>(null) }
    // Set by the permission answer, so the camera binds only once it may.
    var cameraAllowed by remember { mutableStateOf(false) }
    val recording by ScreenRecordService.current.collectAsState()

    // The system's consent to capture the screen; a yes hands the grant to the recording service.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val data = it.data
        if (it.resultCode == Activity.RESULT_OK && data != null) {
            // Without the microphone the screen is recorded silently, as a reply clip is.
            ScreenRecordService.start(context, it.resultCode, data, sound.value && granted(context, Manifest.permission.RECORD_AUDIO), withCamera.value, blur.value)
        }
        stage.value = null
    }
    // The stage set before asking says what the answer leads to.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        when (stage.value) {
            Stage.Camera -> if (it[Manifest.permission.CAMERA] == true) cameraAllowed = true else {
                stage.value = null
                error.value = "Allow Vistilla to use the camera, then tap Camera again."
            }
            Stage.Screen -> consent.launch(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
            else -> Unit
        }
    }

    LaunchedEffect(recording) {
        when (val r = recording) {
            is ScreenRecording.Finished -> stage.value = Stage.Review
            is ScreenRecording.Failed -> {
                error.value = r.message
                // Shown once: the next visit starts clean.
                ScreenRecordService.settled(context)
            }
            else -> Unit
        }
    }

    fun publish(file: File) {
        val (_, team) = model.team() ?: run { error.value = "There is no channel to publish to."; return }
        val app = VistillaApp.instance
        app.uploads.start(Uri.fromFile(file), team.id, null)
        UploadService.ensure(app)
        ScreenRecordService.settled(context)
        onDone()
    }

    fun discard(file: File) {
        file.delete()
        clip = null
        ScreenRecordService.settled(context)
        stage.value = null
    }

    TourHost(tour) {
        val review = clip ?: (recording as? ScreenRecording.Finished)?.file
        when {
            stage.value == Stage.Review && review != null ->
                RecordReview(review, model.team()?.second?.name, error.value, { publish(review) }, { discard(review) })
            stage.value == Stage.Camera && cameraAllowed ->
                RecordCamera(sound.value, { stage.value = null }) { clip = it; stage.value = Stage.Review }
            // Called directly: the Compose compiler gives a class implementing a composable
            // function type no working Function3.invoke, so it cannot be handed on as a value.
            else -> GlowBackground { RecordScreenContent(permissions, context, onDone, tour, error, stage, blur, withCamera, sound)(this) }
        }
    }
}

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

internal fun askPermissions(permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, vararg names: String) =
    permissions.launch(arrayOf(*names))

/** The record screen's tour: each way to record and each switch, then how to see it again. */
internal fun TourState.startRecordTour() = start(
    listOf(
        TourStep("Camera", "Records you with the front or back camera. You watch the take before you publish it.", Icons.Rounded.Videocam, "camera"),
        TourStep("Screen", "Records everything on your phone's screen, with your voice. Stop it from the notification.", Icons.Rounded.PhoneAndroid, "screen"),
        TourStep("Camera + screen", "Your screen, with you in a round bubble. Drag the bubble anywhere; tap it to switch camera.", Icons.Rounded.PictureInPicture, "both"),
        TourStep("Blur", "Place boxes that pixelate faces and text, then start from the dock.", Icons.Rounded.BlurOn, "blur"),
        TourStep("Sound", "On, your voice is recorded with the video; off, the recording is silent.", Icons.Rounded.Mic, "mic"),
        tourAgainStep,
    ),
)

/** One way to record: its icon, its name and what it takes in. */
@Composable
internal fun Choice(icon: ImageVector, title: String, body: String, modifier: Modifier, onClick: () -> Unit) {
    GlassCard(modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(30.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Records a clip with CameraX, as the video reply studio does; a finished clip goes to [done]. */
@SuppressLint("MissingPermission")
@Composable
private fun RecordCamera(sound: Boolean, close: () -> Unit, done: (File) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    var front by remember { mutableStateOf(true) }
    var recording by remember { mutableStateOf<Recording?>(null) }
    var elapsed by remember { mutableLongStateOf(0L) }
    val capture = remember {
        VideoCapture.withOutput(
            Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))).build(),
        )
    }
    val preview = remember { Preview.Builder().build() }
    val view = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }

    fun stop() {
        recording?.stop()
        recording = null
    }

    fun start() {
        val out = File(context.cacheDir, "camera-${System.currentTimeMillis()}.mp4")
        // Persistent, so flipping the camera does not end the clip.
        val prepared = capture.output.prepareRecording(context, FileOutputOptions.Builder(out).build()).asPersistentRecording()
        val audio = sound && granted(context, Manifest.permission.RECORD_AUDIO)
        recording = (if (audio) prepared.withAudioEnabled() else prepared).start(ContextCompat.getMainExecutor(context)) {
            if (it is VideoRecordEvent.Status) elapsed = it.recordingStats.recordedDurationNanos / 1_000_000
            else if (it is VideoRecordEvent.Finalize && out.length() > 0) done(out)
        }
    }

    // Keyed on front, so Flip binds the other lens.
    LaunchedEffect(front) {
        val provider = withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(context).get() }
        provider.unbindAll()
        preview.setSurfaceProvider(view.surfaceProvider)
        runCatching {
            provider.bindToLifecycle(owner, if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
        }
    }
    // Leaving the stage stops a running clip and releases the camera.
    DisposableEffect(Unit) {
        onDispose {
            recording?.stop()
            runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = close, enabled = recording == null) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = Color.White) }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { front = !front }) { Icon(Icons.Rounded.Cameraswitch, "Flip", tint = Color.White) }
        }
        Column(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (recording != null) Text(elapsed.timecode(), Modifier.padding(bottom = 14.dp), color = Color.White)
            Box(
                Modifier.size(78.dp).border(4.dp, Color.White, CircleShape).padding(8.dp).clip(CircleShape)
                    .clickable { if (recording == null) start() else stop() },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(if (recording == null) 58.dp else 30.dp).clip(if (recording == null) CircleShape else RoundedCornerShape(8.dp)).background(Coral))
            }
        }
    }
}

/** Plays the take on a loop, with Discard and Publish to the selected channel. */
@Composable
private fun RecordReview(file: File, channel: String?, error: String?, publish: () -> Unit, discard: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = {
            VideoView(it).apply {
                setVideoPath(file.absolutePath)
                setOnPreparedListener { mp -> mp.isLooping = true; this@apply.start() }
            }
        }, modifier = Modifier.fillMaxSize())
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            error?.let { StatusBanner(it, isError = true) }
            channel?.let { Text("Publishes to #$it", color = Color.White) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = discard, colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)) { Text("Discard") }
                Button(onClick = publish) { Text("Publish") }
            }
        }
    }
}
