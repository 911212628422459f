/*
 * Renders the record-setup screen: a header, an optional error banner, three recording choices and
 * two toggles, all driven by shared MutableState holders passed in by the caller. Each choice
 * handler first clears the error, then either sends the user to the system overlay settings with
 * an explanatory error, or sets withCamera and stage and launches a runtime permission request.
 * The blur toggle is read by the Screen handler when it is tapped, so its current value decides
 * whether the overlay permission is required.
 */
package com.mimelio.vistilla.ui.record

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.StatusBanner
import com.mimelio.vistilla.ui.components.TourState
import com.mimelio.vistilla.ui.components.TourButton
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.Text

internal class RecordScreenContent(
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val onDone: () -> Unit,
    private val tour: TourState,
    private val error: MutableState<String?>,
    private val stage: MutableState<Stage?>,
    private val blur: MutableState<Boolean>,
    private val withCamera: MutableState<Boolean>,
    private val sound: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    @Suppress("ktlint:standard:function-naming")
    @Composable
    override fun invoke(scope: BoxScope) {
        // Inset padding comes before verticalScroll, so the system bars stay outside the scrolling
        // area, while padding(20.dp) comes after it and therefore pads the scrolled content
        // itself.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
                // The weighted spacer takes up all free width, which pushes the tour button to the
                // far end of the row.
                Spacer(Modifier.weight(1f))
                // Remembering the bound reference keyed on tour passes the same lambda instance on
                // every recomposition until tour changes.
                TourButton(onClick = remember(tour) { tour::startRecordTour })
            }
            Spacer(Modifier.height(10.dp))
            Text("New recording", style = MaterialTheme.typography.displaySmall)
            Text("Pick what to record. It uploads when you publish.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(24.dp))

            // The banner and its spacer appear only while error holds a message; every choice
            // handler starts by setting it to null.
            error.value?.let {
                StatusBanner(it, isError = true)
                Spacer(Modifier.height(14.dp))
            }

            Choice(
                Icons.Rounded.Videocam,
                "Camera",
                "You, talking to the front or back camera.",
                modifier = Modifier.tourSpot("camera"),
                onClick =
                    remember(permissions) {
                        {
                            // Clearing before anything else means a banner from an earlier tap
                            // disappears, unless this tap sets a new one.
                            error.value = null
                            // This handler sets stage but never writes withCamera, so that flag
                            // keeps whatever value an earlier choice left in it. Stage is assigned
                            // before the request is launched, so it already holds the choice when
                            // the permission result comes back.
                            stage.value = Stage.Camera
                            askPermissions(permissions, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                        }
                    },
            )
            Spacer(Modifier.height(14.dp))
            Choice(
                Icons.Rounded.PhoneAndroid,
                "Screen",
                "Everything on your phone's screen, with your voice.",
                modifier = Modifier.tourSpot("screen"),
                onClick =
                    remember(context, permissions) {
                        {
                            // The handler reads blur.value when tapped, not when it was
                            // remembered, so the switch's current position always applies.
                            error.value = null
                            // Blur needs "Display over other apps" for its boxes, so when it's on we send
                            // the creator there first; otherwise we go straight to the normal Screen
                            // permission.
                            when {
                                // Overlay access is only checked when blur is on. For example,
                                // with blur on and overlay not granted, the error is set and
                                // settings open while stage stays unchanged, and the user has to
                                // tap Screen again. With blur off, the else branch runs straight
                                // away.
                                blur.value && !Settings.canDrawOverlays(context) -> {
                                    error.value = "Allow Vistilla to \"Display over other apps\" for the blur boxes, then come back and tap Screen again."
                                    // The package: URI points the overlay settings page at this
                                    // app's own entry.
                                    context.startActivity(
                                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
                                    )
                                }
                                else -> {
                                    // Screen-only recording resets withCamera to false and asks
                                    // only for RECORD_AUDIO, since no camera is used.
                                    withCamera.value = false
                                    stage.value = Stage.Screen
                                    askPermissions(permissions, Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }
                    },
            )
            Spacer(Modifier.height(14.dp))
            Choice(
                Icons.Rounded.PictureInPicture,
                "Camera + screen",
                "Your screen, with you in a round bubble you can move. Tap the bubble to switch camera.",
                modifier = Modifier.tourSpot("both"),
                onClick =
                    remember(context, permissions) {
                        {
                            // Unlike Screen, this choice needs overlay access whether blur is on
                            // or off.
                            error.value = null
                            // The bubble floats over your apps, so it needs the "Display over other apps"
                            // permission on top of the screen-recording one.
                            if (!Settings.canDrawOverlays(context)) {
                                error.value = "Allow Vistilla to \"Display over other apps\", then come back and tap Camera + screen again."
                                // Stage and withCamera stay unchanged on this path, so nothing
                                // starts until the user comes back and taps this choice again.
                                context.startActivity(
                                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
                                )
                            } else {
                                // Setting withCamera to true is what separates this choice from
                                // plain Screen, since both set stage to Stage.Screen. This is why
                                // CAMERA is requested along with RECORD_AUDIO.
                                withCamera.value = true
                                stage.value = Stage.Screen
                                askPermissions(permissions, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    },
            )

            Spacer(Modifier.height(14.dp))
            GlassCard(Modifier.fillMaxWidth().tourSpot("blur")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted column fills the row so the switch sits at the end, and long
                    // description text wraps instead of pushing the switch off screen.
                    Column(Modifier.weight(1f)) {
                        Text("Blur faces & text", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Pixelate faces and burned-in captions as you record — strength set in Privacy settings.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Writing blur here changes how the next Screen tap behaves. It has no effect
                    // on a choice already made.
                    Switch(checked = blur.value, onCheckedChange = { blur.value = it })
                }
            }

            Spacer(Modifier.height(14.dp))
            GlassCard(Modifier.fillMaxWidth().tourSpot("mic")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Sound", style = MaterialTheme.typography.titleMedium)
                        Text("Sound filter — voice effects from clean to robot.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The switch only flips sound.value; nothing else on this screen reads it.
                    Switch(checked = sound.value, onCheckedChange = { sound.value = it })
                }
            }
        }
    }
}
