/*
 * Renders the body of a folder's action sheet: the collection's name, then actions to open, share
 * and download it and, for collections that can be managed, to choose or remove its image. The
 * caller owns all the state and passes it in as MutableState, and the click handlers write to that
 * state. Every handler first clears folderActingState before it does its own work. Download and
 * image removal run as coroutines on the caller's scope and receive errorState. Choosing an image
 * goes through the caller's picker launcher.
 */
package com.mimelio.vistilla.ui.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The folder action sheet body.
 */
@Composable
internal fun ColumnScope.FolderSheetContent(
    collection: Collection,
    api: Api,
    team: Team,
    context: Context,
    scope: CoroutineScope,
    pickFolderImage: ManagedActivityResultLauncher<
        PickVisualMediaRequest,
        Uri?,
    >,
    folderActingState: MutableState<Collection?>,
    filterState: MutableState<Filter>,
    errorState: MutableState<String?>,
    folderImageForState: MutableState<Collection?>,
    reloadState: MutableState<Int>,
) {
    // These delegated vars read and write the caller's MutableState, so an assignment inside a
    // click lambda updates state that the caller observes.
    var folderActing by folderActingState
    var filter by filterState
    var folderImageFor by folderImageForState
    // navigationBarsPadding keeps the last items above the system navigation bar, and 12dp of
    // bottom padding is added on top of that.
    Column(modifier = Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
        // Long names wrap to at most two lines and are then cut off with an ellipsis.
        Text(
            text = AnnotatedString(collection.name),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium,
        )
        SheetItem(icon = Icons.Rounded.Folder, label = "Open", onClick = {
            folderActing = null
            filter = Filter.In(collection)
        })
        // Resolved during composition; the click handler cannot translate.
        val shareTitle = tr("Share the collection")
        // Both ids are URL-encoded before they go into the query, so an id such as "a&b" becomes
        // "a%26b" and cannot split into a second parameter. The relative path is then passed
        // through api.url.
        SheetItem(icon = Icons.Rounded.Share, label = "Share", onClick = {
            folderActing = null
            val url = "/app?team=" + Uri.encode(team.id) + "&collection=" + Uri.encode(
                collection.id
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                setType("text/plain")
                // The shared text is the collection name, a newline, and then the link.
                putExtra(Intent.EXTRA_TEXT, collection.name + "\n" + api.url(url))
            }
            context.startActivity(Intent.createChooser(send, shareTitle))
        })
        SheetItem(icon = Icons.Rounded.Download, label = "Download all", onClick = {
            folderActing = null
            scope.launch {
                downloadCollection(api, team, collection, context, errorState)
            }
        })
        if (collection.canManage) {
            // The target collection is stored in folderImageForState before the picker launches,
            // because the launcher's result carries only a Uri and does not say which collection
            // it was for.
            SheetItem(icon = Icons.Rounded.Image, label = "Choose image", onClick = {
                folderActing = null
                folderImageFor = collection
                pickFolderImage.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            })
        }
        // This item needs both manage rights and an existing imageUrl.
        if (collection.canManage && collection.imageUrl != null) {
            SheetItem(
                icon = Icons.Rounded.DeleteOutline,
                label = "Remove image",
                destructive = true,
                onClick = {
                    folderActing = null
                    scope.launch {
                        // Unlike the download, this call also receives reloadState.
                        deleteCollectionImage(
                            api,
                            collection,
                            errorState,
                            reloadState)
                    }
                },
            )
        }
    }
}
