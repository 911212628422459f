/*
 * Obtains the process-wide CameraX provider, blocking on its future until it resolves.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider

private suspend fun getCameraProvider(context: Context): ProcessCameraProvider =
    ProcessCameraProvider.getInstance(context).get()
