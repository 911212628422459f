/*
 * Shows the Settings tab for the signed-in user and the open team, and composes nothing when there
 * is no signed-in session or no open team. Small pieces of screen state live here: the name-dialog
 * flag, the last profile note, the renaming spinner flag and the avatar cache-bust value. They are
 * handed with the API, context and scope to SettingsScreenBody, which TourHost wraps. A picked
 * photo goes through an upload and then a model refresh, and a confirmed name goes through a
 * rename and then a refresh, with each outcome written to the shared note. squarePhoto turns any
 * picked image into a centred 256 by 256 JPEG.
 */
package com.mimelio.vistilla.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.components.TourHost
import com.mimelio.vistilla.ui.components.TourStep
import com.mimelio.vistilla.ui.components.rememberTour
import com.mimelio.vistilla.ui.components.tourAgainStep
import com.mimelio.vistilla.ui.library.NameDialog

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.launch

/** The Settings tab: who you are, your teams and the open team's channels and
 * members, the admin-only AI keys, language and sign-out. */
@Composable
fun SettingsScreen(
    model: AppModel,
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
) {
    // The API client comes from the application singleton and is shared with the body and with
    // both upload paths below.
    val api = VistillaApp.instance.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by model.session.collectAsState()
    // When the session is not SignedIn the function returns here, before any other state is
    // remembered, so nothing of the screen is composed.
    val me = (session as? AppModel.Session.SignedIn)?.me ?: return

    // the open team's org + team, to scope the channel/member management below
    val teamId by model.teamId.collectAsState()
    // re-derive whenever the team changes or /me refreshes
    val orgTeam = remember(me, teamId) { model.team() } ?: return
    // The non-null result is destructured into the org and the team that the body's channel and
    // member management is scoped to.
    val (org, team) = orgTeam

    // While this flag is true, the NameDialog at the end of this function is composed.
    var nameDialog by remember { mutableStateOf(false) }
    // The outcome of the last profile change, shown under the profile row.
    val note = remember { mutableStateOf<String?>(null) }
    // These are passed to the body as MutableState objects rather than plain values, so the body
    // reads the updates that the coroutines below write.
    val renaming = remember { mutableStateOf(false) }

    // Profile photo: square-crop, downscale and upload; the cache-busted URL shows immediately.
    var avatarBust by remember { mutableStateOf<String?>(null) }
    // The picker hands back null when the user backs out without choosing, and then nothing is
    // uploaded.
    val onPhotoPicked: (Uri?) -> Unit = { uri ->
        if (uri != null) scope.launch {
            // A picture that cannot be read or decoded fails here too, with its message shown.
            runCatching { api.putAvatar(squarePhotoInBackground(context, uri)) }
                .onSuccess {
                    // The value becomes "t=" followed by the current epoch milliseconds, so each
                    // successful upload yields a new string for the body.
                    avatarBust = "t=${System.currentTimeMillis()}"
                    // The refresh only happens after the upload succeeds, so a failed upload
                    // leaves the model as it was.
                    model.refresh()
                    note.value = "Photo updated"
                }
                .onFailure { note.value = it.message }
        }
    }
    // The launcher is registered once per composition and reaches the body as photo, where
    // launching it opens the system media picker.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onResult = onPhotoPicked,
    )

    // a guided tour of Settings: one step per section
    val tour = rememberTour()

    /** Start (or restart) the guided Settings tour, one stop per section. */
    fun startTour() {
        // Each TourStep gives a title, a text, an icon and a string key, and they are listed in
        // the same order as the screen's sections, ending with the shared tourAgainStep.
        tour.start(
            listOf(
                TourStep("You", "Tap your photo to change it. Change your name or remove the photo with the buttons under it.", Icons.Rounded.AccountCircle, "profile"),
                TourStep("Your teams", "Every team you are in and its channels (#). Tap a channel to manage it below; ✎ renames a channel, the bin deletes, New channel and New team make one.", Icons.Rounded.Groups, "teams"),
                TourStep("Storage", "How much room your team's recordings take, and how much is left.", Icons.Rounded.Groups, "storage"),
                TourStep("People", "Who is in the channel. Admins invite people by email, copy or revoke an invitation, and remove people; anyone can leave.", Icons.Rounded.Groups, "people"),
                TourStep("Transcripts and summaries", "For a team's admins: the AI provider and its key, as on the website. Save, then Test.", Icons.Rounded.AutoAwesome, "ai"),
                TourStep("Documentation", "Opens the documentation: how everything in Vistilla works.", Icons.AutoMirrored.Rounded.MenuBook, "docs"),
                TourStep("Language", "English or Arabic, for the whole app; Arabic reads right to left.", Icons.Rounded.Translate, "language"),
                TourStep("Sign out", "Signs you out of the app on this phone.", Icons.AutoMirrored.Rounded.Logout, "signout"),
                tourAgainStep,
            )
        )
    }

    TourHost(tour) {
        // The value that SettingsScreenBody returns is invoked at once by the trailing (), inside
        // TourHost's content.
        SettingsScreenBody(
            me = me, team = team, model = model, org = org, api = api, context = context,
            onSignedOut = onSignedOut, onBack = onBack, tour = tour, photo = photoPicker,
            scope = scope, renaming = renaming, note = note,
            onOpenNameDialog = { nameDialog = true }, avatarBust = avatarBust,
            onStartTour = ::startTour,
        )()
    }

    // The dialog starts from the current me.user.name each time it opens.
    if (nameDialog) {
        NameDialog(
            title = "Your name", label = "Name", initial = me.user.name,
            onDismiss = { nameDialog = false },
            onConfirm = { name ->
                scope.launch {
                    // The profile row shows its spinner while the name is saved.
                    renaming.value = true
                    // If the rename fails, nameDialog stays true, so the dialog remains open while
                    // the error shows in the note.
                    runCatching { api.rename(name) }
                        .onSuccess {
                            nameDialog = false
                            model.refresh()
                            note.value = "Name updated"
                        }
                        .onFailure { note.value = it.message }
                    // The flag is cleared after either outcome, because runCatching keeps a
                    // failure from skipping this line.
                    renaming.value = false
                }
            },
        )
    }
}

/** Centre-crop + downscale a picked image to a 256px JPEG. */
internal fun squarePhoto(context: Context, uri: Uri): ByteArray {
    // ImageDecoder is used from API 28 (P) on, with isMutableRequired set, and older devices fall
    // back to the deprecated MediaStore getBitmap.
    val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, _, _ ->
            decoder.isMutableRequired = true
        }
    } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
    }
    // For a 4000×3000 image, side is 3000 and the crop starts at x = 500, y = 0, which keeps the
    // centre square.
    val side = minOf(bitmap.width, bitmap.height)
    val cropped = Bitmap.createBitmap(
        bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side
    )
    // Any square crop is resized to exactly 256×256 with filtering, so an image smaller than that
    // is scaled up.
    val scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true)
    // The bitmap is compressed as JPEG at quality 86, and use closes the stream once the bytes are
    // copied out.
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 86, out)
        out.toByteArray()
    }
}
