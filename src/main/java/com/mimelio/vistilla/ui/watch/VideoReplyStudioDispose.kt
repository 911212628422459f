/*
 * Serves as the disposal result for a Compose effect, stopping any active recording and then
 * releasing camera bindings when the effect leaves.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VideoReplyStudioDispose(
    private val scope: DisposableEffectScope,
    private val recordingState: MutableState<Recording?>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // A null state means nothing is recording, so stop is skipped.
        recordingState.value?.stop()
        // Failures while releasing the camera are ignored.
        runCatching {
            // get() blocks until the provider future resolves.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
        }
    }
}
