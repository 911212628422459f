package com.mimelio.vistilla.ui.library

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Picks a video to upload. Where Android asks for the notification permission, that comes
 * first, and its answer opens the picker (see LibraryScreen).
 */
internal fun upload(
    notify: ManagedActivityResultLauncher<String, Boolean>,
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notify.launch(Manifest.permission.POST_NOTIFICATIONS)
    else pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
}

@Composable
internal fun libraryScreenAddIcon() {
    Icon(Icons.Rounded.FileUpload, contentDescription = "Upload a video")
}

@Composable
internal fun libraryScreenRecordIcon() {
    Icon(Icons.Rounded.Videocam, contentDescription = "Record")
}
