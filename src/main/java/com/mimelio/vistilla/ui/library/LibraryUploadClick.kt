package com.mimelio.vistilla.ui.library

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

/** Click handler that starts an upload with the given launchers. */
internal class LibraryUploadClick(
    private val notify: ManagedActivityResultLauncher<String, Boolean>,
    private val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    /**
     * As a () -> Unit, an instance can be passed wherever a plain click lambda is expected.
     */
    override fun invoke() { upload(notify, pick) }
}
