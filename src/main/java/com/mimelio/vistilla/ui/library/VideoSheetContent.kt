/*
 * Builds the action list for one video's bottom sheet and passes each tap back through
 * MutableState holders owned by the caller. Every item first sets acting to null. Rename, image
 * and delete only hand the video to renaming, imageFor or deleting for the caller to act on. Moves
 * run on the given scope, store what failureMessageOf returns in error, then increment reload.
 * Items that change the video itself need mine, but channel moves appear whenever any channel
 * exists.
 */
package com.mimelio.vistilla.ui.library

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.launch

/** Bottom-sheet actions for a single video. */
@Composable
internal fun VideoSheetContent(
    video: Video, openVideo: (String) -> Unit, mine: Boolean,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    channels: List<Team>, scope: kotlinx.coroutines.CoroutineScope, api: Api,
    acting: MutableState<Video?>, renaming: MutableState<Video?>,
    imageFor: MutableState<Video?>, error: MutableState<String?>,
    reload: MutableState<Int>, collections: MutableState<List<Collection>>,
    deleting: MutableState<Video?>,
) {
    // navigationBarsPadding keeps the last item clear of the system navigation bar, and the bottom
    // padding adds space below it.
    Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
        Text(
            AnnotatedString(video.title), style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
        // Opening needs no ownership and navigates by the video's id.
        SheetItem(Icons.Rounded.PlayArrow, "Open") { acting.value = null; openVideo(video.id) }
        if (mine) SheetItem(Icons.Rounded.Edit, "Rename") { acting.value = null; renaming.value = video }
        // imageFor is set before the picker launches because the launcher's result is only a Uri?
        // and does not carry the video.
        if (mine) SheetItem(Icons.Rounded.Image, "Choose image") {
            acting.value = null; imageFor.value = video
            pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        // This section is not gated by mine, so any user who was given channels can move the
        // video.
        if (channels.isNotEmpty()) {
            SheetHead("Move to channel")
            channels.forEach { team ->
                SheetItem(Icons.Rounded.Tag, team.name) {
                    // The sheet is cleared before the call starts. reload is bumped whether or not
                    // failureMessageOf reports a failure, so the list refetches either way.
                    scope.launch { acting.value = null; error.value = failureMessageOf { api.moveToChannel(video.id, team.id) }; reload.value += 1 }
                }
            }
        }
        if (mine && collections.value.isNotEmpty()) {
            SheetHead("Move to collection")
            // The video's current collection is filtered out, so a video in A with collections A
            // and B lists only B. When collectionId is null, nothing is removed.
            collections.value.filter { it.id != video.collectionId }.forEach { c ->
                SheetItem(Icons.Rounded.Folder, c.name) {
                    scope.launch { acting.value = null; error.value = failureMessageOf { moveVideoToCollection(api, video, c) }; reload.value += 1 }
                }
            }
        }
        // Shown only when the video belongs to a collection.
        if (mine && video.collectionId != null) {
            SheetItem(Icons.Rounded.Close, "Take out of its collection") {
                scope.launch { acting.value = null; error.value = failureMessageOf { clearVideoCollection(api, video) }; reload.value += 1 }
            }
        }
        if (mine) {
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            // Delete only records the video in deleting, and the removal itself is left to the
            // code that reads that state.
            SheetItem(Icons.Rounded.DeleteOutline, "Delete", destructive = true) { acting.value = null; deleting.value = video }
        }
    }
}
