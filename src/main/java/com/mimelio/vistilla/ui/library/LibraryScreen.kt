/*
 * Owns the library's state and wires it together. It derives the channel from the session, keeps
 * the filter, the lists, sort, layout and the targets of its dialogs in remembered holders, and
 * gives them to child composables that write back into them. Effects reload the list when their
 * keys change, keep polling while uploads are in progress, reload when new uploads are reserved,
 * refresh periodically, open a pending collection and check for an update once. Each sheet or
 * dialog shows while its target holder is non-null. The pickers pass their results on through
 * imageFor and folderImageFor.
 */
package com.mimelio.vistilla.ui.library

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Release
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.service.UploadService
import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.ui.components.GlowBackground
import com.mimelio.vistilla.ui.components.TourHost
import com.mimelio.vistilla.ui.components.rememberTour
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.launch

/**
 * The selected channel's recordings and collections, with the actions on them, the uploads and
 * the update banner. Sort and layout are kept in the preferences.
 */
@Composable
fun LibraryScreen(
    model: AppModel,
    openVideo: (String) -> Unit,
    openRecord: () -> Unit,
    openSettings: () -> Unit,
    openNotifications: () -> Unit,
    openSearch: () -> Unit,
) {
    val app = VistillaApp.instance
    val api = app.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by model.session.collectAsState()
    val teamId by model.teamId.collectAsState()
    // me stays null unless the session is SignedIn. That hides the avatar, disables ownership
    // checks and holds back the pending-collection effect.
    val me = (session as? AppModel.Session.SignedIn)?.me
    // Re-derived when /me refreshes or another channel is selected.
    val orgTeam = remember(me, teamId) { model.team() }
    // second of model.team() is the channel, and first is its workspace. The workspace supplies
    // the header's name and the other channels a video can move to.
    val team = orgTeam?.second
    // Uploading is allowed for every role except "viewer", and never when no channel is selected.
    val canUpload = team != null && team.role != "viewer"
    // The same preferences file supplies the stored sort and layout below, and it is passed on to
    // LibraryScreenContent.
    val layoutPrefs = remember { context.getSharedPreferences("vistilla.settings", Context.MODE_PRIVATE) }
    val uploads = app.uploads.all.collectAsState()
    val grid = rememberLazyGridState()
    val tour = rememberTour()

    // Another channel starts again from All, with nothing loaded.
    val filter = remember(team?.id) { mutableStateOf<Filter>(Filter.All) }
    // null means not loaded yet, which is different from an empty list.
    val videos = remember(team?.id) { mutableStateOf<List<Video>?>(null) }
    val collections = remember(team?.id) { mutableStateOf<List<Collection>>(emptyList()) }
    // Without a stored value the sort defaults to "new" and the layout to "cards". These values
    // are read once and are not keyed on the channel.
    val sort = remember { mutableStateOf(layoutPrefs.getString("library.sort", null) ?: "new") }
    val layout = remember { mutableStateOf(layoutPrefs.getString("library.layout", null) ?: "cards") }
    val error = remember { mutableStateOf<String?>(null) }
    // A counter whose only role is to change. Each increment restarts the load effect below.
    val reload = remember { mutableStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }
    val release = remember { mutableStateOf<Release?>(null) }
    // Below zero while no update is being installed.
    val updating = remember { mutableStateOf(-1f) }
    // The targets of the sheets and dialogs; each shows while its target is set.
    val acting = remember { mutableStateOf<Video?>(null) }
    val folderActing = remember { mutableStateOf<Collection?>(null) }
    val renaming = remember { mutableStateOf<Video?>(null) }
    val deleting = remember { mutableStateOf<Video?>(null) }
    val naming = remember { mutableStateOf(false) }
    val imageFor = remember { mutableStateOf<Video?>(null) }
    val folderImageFor = remember { mutableStateOf<Collection?>(null) }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // A video picked while a collection is open goes into it.
        if (uri != null && team != null) {
            // filter.value is read when the picker returns, so the collection open at that moment
            // receives the video. Outside a collection the id is null.
            app.uploads.start(uri, team.id, (filter.value as? Filter.In)?.collection?.id)
            UploadService.ensure(app)
        }
    }
    // Whatever the answer, the picker opens: without the permission the upload runs unseen.
    val notify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // This runs whatever the permission result is.
        pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val video = imageFor.value
        // The target is cleared before the result is checked, so a cancelled pick also resets it.
        imageFor.value = null
        // ThumbnailPicker is built and then invoked as a function. It takes reload before error,
        // while FolderImagePicker below takes them the other way round.
        if (uri != null && video != null) scope.launch { ThumbnailPicker(api, video, app, uri, reload, error)() }
    }
    val pickFolderImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val folder = folderImageFor.value
        folderImageFor.value = null
        if (uri != null && folder != null) scope.launch { FolderImagePicker(api, folder, app, uri, error, reload)() }
    }

    // Any change of channel, filter, sort or reload cancels a running load and starts a new one.
    LaunchedEffect(team?.id, filter.value, sort.value, reload.value) {
        load(api, team, filter, sort, videos, collections, error)
    }
    // A poll that finds the list as it was leaves videos.value as it was, which restarts nothing:
    // so this polls on by itself while any video is still uploading.
    LaunchedEffect(videos.value) {
        // The loop condition is read again after every poll. It stops when no video has the status
        // "uploading", and it does nothing while there is no team.
        team?.let { while (videos.value.orEmpty().any { v -> v.status == "uploading" }) pollUploadingVideos(videos, api, it, filter, sort, collections, error) }
    }
    // Each new reservation puts a video on the server, which the list then shows as uploading.
    val reserved = uploads.value.count { it.videoId != null }
    LaunchedEffect(reserved) {
        team?.let { reloadLibraryIfReserved(reserved, api, it, filter, sort, videos, collections, error) }
    }
    // The key is Unit, so this starts once and runs for as long as the screen stays composed.
    LaunchedEffect(Unit) { refreshLibraryPeriodically(model) }
    val asked = MainActivity.pendingCollection.collectAsState()
    // The lookup runs in the screen's scope: clearing the request restarts this effect, and must
    // not cancel the lookup that consumes it.
    LaunchedEffect(asked.value, team?.id, me) {
        // Nothing happens until both a team and me are known. Either one arriving later restarts
        // the effect.
        if (team != null && me != null) scope.launch { openPendingCollection(team, me, context, asked, api, filter) }
    }
    // The check runs once. A null result leaves the banner and the tour's update step hidden.
    LaunchedEffect(Unit) { release.value = app.updates.check() }

    GlowBackground {
        TourHost(tour) {
            Scaffold(
                containerColor = Color.Transparent,
                floatingActionButton = { UploadButtons(canUpload, notify, pick, openRecord) },
            ) { pad ->
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = {
                        scope.launch { refreshLibrary(model, refreshing, api, team, filter, sort, videos, collections, error) }
                    },
                ) {
                    // The content is built as an object and then invoked with the PullToRefreshBox
                    // scope.
                    LibraryScreenContent(
                        grid, pad, me, model, openSettings, openNotifications, scope, tour, canUpload, openSearch,
                        team, layoutPrefs, app, uploads, openRecord, openVideo, layout, release, filter,
                        collections, naming, videos, sort, updating, error, folderActing, acting,
                    )(this)
                }
            }
        }
    }

    // Dismissing the sheet clears acting. The sheet's own items also receive acting and can clear
    // it.
    acting.value?.let { video ->
        ModalBottomSheet(onDismissRequest = { acting.value = null }) {
            // Another channel of the same workspace can take the video.
            val channels = orgTeam?.first?.teams.orEmpty().filter { it.id != video.teamId }
            VideoSheetContent(
                video, openVideo, me != null && video.uploader.id == me.user.id, pickImage, channels, scope, api,
                acting, renaming, imageFor, error, reload, collections, deleting,
            )
        }
    }
    folderActing.value?.let { folder ->
        if (team != null) ModalBottomSheet(onDismissRequest = { folderActing.value = null }) {
            FolderSheetContent(
                folder, api, team, context, scope, pickFolderImage, folderActing, filter, error, folderImageFor, reload,
            )
        }
    }
    // The dialog closes before the create call starts, so a slow or failed create does not keep it
    // open. Errors arrive through error.
    if (naming.value && team != null) {
        NameDialog(
            title = "New collection",
            label = "Collection name",
            action = "Create",
            onDismiss = { naming.value = false },
            onConfirm = { name ->
                naming.value = false
                scope.launch { runAndReload({ api.createCollection(team.id, name) }, error, reload) }
            },
        )
    }
    // The dialog starts with the current title, and renaming is cleared before the edit is
    // launched.
    renaming.value?.let { video ->
        NameDialog(
            title = "Rename",
            label = "Title",
            initial = video.title,
            action = "Rename",
            onDismiss = { renaming.value = null },
            onConfirm = { title ->
                renaming.value = null
                scope.launch { editVideoTitle(api, video, title, reload, error) }
            },
        )
    }
    // Confirming clears deleting first, then deletes and reloads in the screen's scope. Cancel and
    // dismissal only clear the target.
    deleting.value?.let { video ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete this recording?") },
            text = { Text("It is gone for everyone, with its comments.") },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch { runAndReload({ api.deleteVideo(video.id) }, error, reload) }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
}
